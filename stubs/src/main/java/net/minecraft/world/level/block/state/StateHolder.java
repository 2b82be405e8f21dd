// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateHolder: only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

/** One combination of property values of an owner; every combination is made once, so states compare with ==. */
public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Function<Map<Property<?>, Comparable<?>>, S> lookup;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    void bind(Function<Map<Property<?>, Comparable<?>>, S> lookup) {
        this.lookup = lookup;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return hasProperty(property) ? Optional.of(getValue(property)) : Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new java.util.LinkedHashMap<>(values);
        changed.put(property, value);
        return lookup.apply(changed);
    }

    @SuppressWarnings("unchecked")
    private S self() {
        return (S) this;
    }

    public <T extends Comparable<T>> S cycle(Property<T> property) {
        java.util.List<T> possible = property.getPossibleValues();
        int next = (possible.indexOf(getValue(property)) + 1) % possible.size();
        return setValue(property, possible.get(next));
    }

    @Override
    public String toString() {
        // This stub prints the values as a map in braces. Minecraft lists name=value pairs in
        // square brackets.
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
/**
 * Equal only to itself here; Minecraft's properties compare name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** Every value, in order; the first is a fresh state's value. */
    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }
}

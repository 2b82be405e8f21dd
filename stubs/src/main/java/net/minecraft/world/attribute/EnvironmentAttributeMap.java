// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeMap: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeMap {
    private final java.util.Map<EnvironmentAttribute<?>, Entry<?, ?>> entries = new java.util.HashMap<>();

    /** One attribute's change: a modifier applied to the value below. */
    public static final class Entry<V, M> {
        private final java.util.function.UnaryOperator<V> modifier;

        public Entry(java.util.function.UnaryOperator<V> modifier) {
            this.modifier = modifier;
        }

        public V applyModifier(V value) {
            return modifier.apply(value);
        }
    }

    @SuppressWarnings("unchecked")
    public <V> Entry<V, ?> get(EnvironmentAttribute<V> attribute) {
        return (Entry<V, ?>) entries.get(attribute);
    }
}

// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeSystem {
    public void invalidateTickCache() { }
    /** The attribute's value for the whole dimension: its default, in the stand-in. */
    public <V> V getDimensionValue(EnvironmentAttribute<V> attribute) { return attribute.defaultValue(); }
    /** The attribute's value at a position: its default, in the stand-in. */
    public <V> V getValue(EnvironmentAttribute<V> attribute, net.minecraft.world.phys.Vec3 pos) { return attribute.defaultValue(); }
    public <V> V getValue(EnvironmentAttribute<V> attribute, net.minecraft.core.BlockPos pos) { return attribute.defaultValue(); }
    /** Adds a level's own layers as its system is built; the stand-in's only ones are the weather's, where it can have weather. */
    public static void addDefaultLayers(Builder builder, net.minecraft.world.level.Level level) {
        if (level.canHaveWeather()) {
            WeatherAttributes.addBuiltinLayers(builder, new WeatherAttributes.WeatherAccess() {
                @Override
                public float rainLevel() {
                    return level.getRainLevel(1.0F);
                }

                @Override
                public float thunderLevel() {
                    return level.getThunderLevel(1.0F);
                }
            });
        }
    }
    /** Collects the layers of a level's attribute system as it is built. */
    public static class Builder {
        private final java.util.List<Object> layers = new java.util.ArrayList<>();

        public Builder() {
        }

        /** A layer that rewrites the attribute's value wherever it is read. */
        public <V> Builder addConstantLayer(EnvironmentAttribute<V> attribute, java.util.function.UnaryOperator<V> layer) {
            layers.add(layer);
            return this;
        }

        public <V> Builder addPositionalLayer(EnvironmentAttribute<V> attribute, EnvironmentAttributeLayer.Positional<V> layer) {
            layers.add(layer);
            return this;
        }
    }
}

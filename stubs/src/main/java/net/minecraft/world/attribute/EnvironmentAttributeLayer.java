// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeLayer: only what this project calls.
package net.minecraft.world.attribute;

public interface EnvironmentAttributeLayer {
    /** A layer whose value depends on the place it is read at. */
    interface Positional<V> extends EnvironmentAttributeLayer {
        V applyPositional(V base, net.minecraft.world.phys.Vec3 pos, SpatialAttributeInterpolator interpolator);
    }
    /** A layer whose value follows the time of day. */
    interface TimeBased<V> extends EnvironmentAttributeLayer {
        V applyTimeBased(V base, int cacheTickId);
    }
}

// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeProbe: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeProbe {
    public void reset() { }
    public void tick(net.minecraft.world.level.Level level, net.minecraft.world.phys.Vec3 position) { }
    /** The attribute's value where the probe stands; the stand-in world adds no layers, so its default. */
    public <V> V getValue(EnvironmentAttribute<V> attribute, float partialTick) { return attribute.defaultValue(); }
}

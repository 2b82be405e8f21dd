// Stand-in for Minecraft's net.minecraft.world.attribute.SpatialAttributeInterpolator: only what this project calls.
package net.minecraft.world.attribute;

public class SpatialAttributeInterpolator {
}

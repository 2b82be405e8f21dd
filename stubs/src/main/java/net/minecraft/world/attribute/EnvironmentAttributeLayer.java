// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeLayer: only what this project calls.
package net.minecraft.world.attribute;

public interface EnvironmentAttributeLayer {
}

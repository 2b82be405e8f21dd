// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeProbe: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributeProbe {
}

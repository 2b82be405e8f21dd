// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute: only what this project calls.
package net.minecraft.world.attribute;

public class EnvironmentAttribute<T> {
}

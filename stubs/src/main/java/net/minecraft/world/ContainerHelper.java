// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: only what this project calls.
package net.minecraft.world;

public class ContainerHelper {
}

// Stand-in for Minecraft's net.minecraft.world.Container: only what this project calls.
package net.minecraft.world;

public interface Container {
}

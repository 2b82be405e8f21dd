// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation: only what this project calls.
package net.minecraft.world.level.redstone;

public class Orientation {
}

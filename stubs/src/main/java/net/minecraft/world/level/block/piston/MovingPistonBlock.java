// Stand-in for Minecraft's net.minecraft.world.level.block.piston.MovingPistonBlock: only what this project calls.
package net.minecraft.world.level.block.piston;

public class MovingPistonBlock {
}

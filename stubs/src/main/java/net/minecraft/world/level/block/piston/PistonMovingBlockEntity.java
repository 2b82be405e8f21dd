// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonMovingBlockEntity: only what this project calls.
package net.minecraft.world.level.block.piston;

public class PistonMovingBlockEntity {
}

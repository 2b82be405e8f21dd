// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonHeadBlock: only what this project calls.
package net.minecraft.world.level.block.piston;

public class PistonHeadBlock {
}

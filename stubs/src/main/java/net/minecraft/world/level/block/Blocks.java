// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what this project calls.
package net.minecraft.world.level.block;

public class Blocks {
}

// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: only what this project calls.
package net.minecraft.world.level.block;

public class LiquidBlock {
}

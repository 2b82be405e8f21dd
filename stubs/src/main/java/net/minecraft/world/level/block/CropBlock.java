// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: only what this project calls.
package net.minecraft.world.level.block;

public class CropBlock {
}

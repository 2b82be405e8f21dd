// Stand-in for Minecraft's net.minecraft.core.BlockPos: only what this project calls.
package net.minecraft.core;

public class BlockPos {
}

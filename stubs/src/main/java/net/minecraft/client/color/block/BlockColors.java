// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColors: only what this project calls.
package net.minecraft.client.color.block;

public class BlockColors {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelResolver: only what this project calls.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelRenderState: only what this project calls.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: only what this project calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
}

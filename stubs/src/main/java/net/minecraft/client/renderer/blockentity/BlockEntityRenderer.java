// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderer: only what this project calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T, U> {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState: only what this project calls.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    public net.minecraft.core.BlockPos blockPos = net.minecraft.core.BlockPos.ZERO;
    public int lightCoords;
}

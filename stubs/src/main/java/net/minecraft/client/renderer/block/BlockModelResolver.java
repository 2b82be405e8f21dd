// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelResolver: only what this project calls.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
    public void update(BlockModelRenderState target, net.minecraft.world.level.block.state.BlockState state, net.minecraft.client.renderer.block.model.BlockDisplayContext context) { target.set(state); }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelRenderState: only what this project calls.
package net.minecraft.client.renderer.block;

/** The block model a renderer draws this frame. */
public class BlockModelRenderState {
    private net.minecraft.world.level.block.state.BlockState state;

    public net.minecraft.world.level.block.state.BlockState state() { return state; }

    void set(net.minecraft.world.level.block.state.BlockState state) { this.state = state; }

    public void submit(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.SubmitNodeCollector nodes, int light, int overlay, int outline) { }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
    private net.minecraft.world.phys.Vec3 cameraPos = net.minecraft.world.phys.Vec3.ZERO;
    public void prepare(net.minecraft.world.phys.Vec3 cameraPos) { this.cameraPos = cameraPos; }
}

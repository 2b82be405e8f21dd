// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState: only what this project calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
    public net.minecraft.world.phys.Vec3 pos = net.minecraft.world.phys.Vec3.ZERO;
}

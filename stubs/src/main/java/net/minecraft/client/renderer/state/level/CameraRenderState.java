// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState: only what this project calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
    public net.minecraft.world.level.material.FogType fogType = net.minecraft.world.level.material.FogType.NONE;
    public net.minecraft.client.renderer.fog.FogData fogData = new net.minecraft.client.renderer.fog.FogData();
    public boolean smartCull = true;
    public boolean initialized;
    public boolean isFrustumCaptured;
    public net.minecraft.client.renderer.culling.Frustum cullFrustum;
    public net.minecraft.core.BlockPos blockPos = net.minecraft.core.BlockPos.ZERO;
    public final org.joml.Matrix4f projectionMatrix = new org.joml.Matrix4f();
    public final org.joml.Matrix4f viewRotationMatrix = new org.joml.Matrix4f();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
    public net.minecraft.world.phys.Vec3 pos = net.minecraft.world.phys.Vec3.ZERO;
}

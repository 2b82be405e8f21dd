// Stand-in for Minecraft's net.minecraft.client.renderer.state.LightmapRenderState: only what this project calls.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public float blockFactor;
    public org.joml.Vector3fc blockLightTint = new org.joml.Vector3f(1.0F, 1.0F, 1.0F);
    public float skyFactor;
    public org.joml.Vector3fc skyLightColor = new org.joml.Vector3f(1.0F, 1.0F, 1.0F);
    public org.joml.Vector3fc ambientColor = new org.joml.Vector3f();
    public float brightness;
    public float darknessEffectScale;
    public float nightVisionEffectIntensity;
    public org.joml.Vector3fc nightVisionColor = new org.joml.Vector3f(1.0F, 1.0F, 1.0F);
    public float bossOverlayWorldDarkening;
    public boolean needsUpdate;
}

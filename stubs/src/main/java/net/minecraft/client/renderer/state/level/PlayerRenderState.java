// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.PlayerRenderState: only what this project calls.
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
    public float portalEffectIntensity;
    public float nauseaEffectIntensity;
    public float spinningEffectAngle;
}

// Stand-in for Minecraft's net.minecraft.client.renderer.state.OptionsRenderState: only what this project calls.
package net.minecraft.client.renderer.state;

public class OptionsRenderState {
    public float damageTiltStrength = 1.0F;
    public float glintStrength = 0.75F;
    public int menuBackgroundBlurriness = 5;
    public net.minecraft.client.TextureFilteringMethod textureFiltering = net.minecraft.client.TextureFilteringMethod.NONE;
    public float screenEffectScale = 1.0F;
    public boolean bobView = true;
}

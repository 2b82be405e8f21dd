// Stand-in for Minecraft's net.minecraft.client.renderer.EndFlashState: only what this project calls.
package net.minecraft.client.renderer;

public class EndFlashState {
    public float getIntensity(float partialTick) { return 0.0F; }
}

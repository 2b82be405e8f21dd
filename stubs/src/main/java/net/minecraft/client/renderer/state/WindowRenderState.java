// Stand-in for Minecraft's net.minecraft.client.renderer.state.WindowRenderState: only what this project calls.
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    public int width;
    public int height;
}

// Stand-in for Minecraft's net.minecraft.client.renderer.state.LightmapRenderState: only what this project calls.
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
}

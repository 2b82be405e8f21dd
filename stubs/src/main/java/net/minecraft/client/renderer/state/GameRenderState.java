// Stand-in for Minecraft's net.minecraft.client.renderer.state.GameRenderState: only what this project calls.
package net.minecraft.client.renderer.state;

public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
    public final OptionsRenderState optionsRenderState = new OptionsRenderState();
    public boolean shouldRenderLevel;
    public net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState = new net.minecraft.client.renderer.state.level.LevelRenderState();
    public final LightmapRenderState lightmapRenderState = new LightmapRenderState();
}

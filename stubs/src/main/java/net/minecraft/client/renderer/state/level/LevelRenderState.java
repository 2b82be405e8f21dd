// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState: only what this project calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final PlayerRenderState playerRenderState = new PlayerRenderState();
    public final java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState> entityRenderStates = new java.util.ArrayList<>();
    public long gameTime;
    public float worldPartialTicks;
    public boolean render3dCrosshair;
}

// Stand-in for Minecraft's net.minecraft.client.renderer.extract.LevelExtractor: only what this project calls.
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
    public net.minecraft.client.renderer.state.level.LevelRenderState levelRenderState = new net.minecraft.client.renderer.state.level.LevelRenderState();
    private net.minecraft.client.multiplayer.ClientLevel level;
    private final java.util.Set<Long> dirtySections = new java.util.HashSet<>();
    public LevelExtractor() { }
    public LevelExtractor(net.minecraft.client.Minecraft minecraft, net.minecraft.client.renderer.state.level.LevelRenderState state, net.minecraft.client.renderer.LevelRenderer renderer) { this.levelRenderState = state; }
    public void setLevel(net.minecraft.client.multiplayer.ClientLevel level) { this.level = level; }
    public void setSectionDirty(int x, int y, int z) { dirtySections.add(net.minecraft.core.SectionPos.asLong(x, y, z)); }
    /** Fills the level render state for this frame from the camera; the stand-in keeps the camera's position. */
    public void extract(net.minecraft.client.DeltaTracker delta, net.minecraft.client.Camera camera, float partialTick) { levelRenderState.cameraRenderState.pos = camera.position(); }
    public void allChanged() {
    }
}

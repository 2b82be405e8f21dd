// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogRenderer: only what this project calls.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
    public enum FogMode { NONE, WORLD }
    private FogData last = new FogData();
    private final com.mojang.renderpearl.api.buffers.GpuBuffer buffer = new com.mojang.renderpearl.api.buffers.GpuBuffer(64);
    /** The fog for the camera's surroundings this frame; the stand-in uses the render distance. */
    public FogData setupFog(net.minecraft.client.Camera camera, int renderDistance, net.minecraft.client.DeltaTracker delta, float darkening, net.minecraft.client.multiplayer.ClientLevel level) {
        FogData fog = new FogData();
        fog.environmentalEnd = renderDistance * 16.0F;
        fog.skyEnd = fog.environmentalEnd;
        fog.cloudEnd = fog.environmentalEnd;
        return fog;
    }
    public void updateBuffer(FogData fog) { this.last = fog; }
    /**
     * Ignores mode; the game gives NONE its own fog buffer.
     */
    public com.mojang.renderpearl.api.buffers.GpuBufferSlice getBuffer(FogMode mode) { return buffer.slice(); }
    public void endFrame() { }
    public void close() { buffer.close(); }
}

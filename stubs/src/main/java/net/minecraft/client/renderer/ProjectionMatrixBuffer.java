// Stand-in for Minecraft's net.minecraft.client.renderer.ProjectionMatrixBuffer: only what this project calls.
package net.minecraft.client.renderer;

public class ProjectionMatrixBuffer {
    private final String label;
    private com.mojang.renderpearl.api.buffers.GpuBuffer buffer;
    public ProjectionMatrixBuffer(String label) { this.label = label; }
    /** The slice holding {@code projection}; the stand-in keeps one buffer per holder. */
    public com.mojang.renderpearl.api.buffers.GpuBufferSlice getBuffer(org.joml.Matrix4f projection) {
        if (buffer == null) buffer = new com.mojang.renderpearl.api.buffers.GpuBuffer(16 * Float.BYTES);
        return buffer.slice();
    }
    public void close() { if (buffer != null) buffer.close(); }
}

// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.RenderPass: only what this project calls.
package com.mojang.renderpearl.api.commands;

public class RenderPass implements AutoCloseable {
    /** One draw of a batch: the vertex and index ranges it uses. */
    public record Draw<T>(int slot, com.mojang.renderpearl.api.buffers.GpuBufferSlice vertexBuffer, com.mojang.renderpearl.api.buffers.GpuBuffer indexBuffer, int firstIndex, int indexCount) {
    }
    private final java.util.Map<String, com.mojang.renderpearl.api.buffers.GpuBufferSlice> slices = new java.util.HashMap<>();
    private final java.util.Map<String, com.mojang.renderpearl.api.textures.GpuTextureView> textures = new java.util.HashMap<>();
    private com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline;
    private int draws;
    public void setPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, com.mojang.renderpearl.api.buffers.GpuBufferSlice slice) { slices.put(name, slice); }
    /**
     * Drops the sampler and keeps only the texture view, unlike a real pass, which binds both for
     * the shader.
     */
    public void setUniform(String name, com.mojang.renderpearl.api.textures.GpuTextureView texture, com.mojang.renderpearl.api.textures.GpuSampler sampler) { textures.put(name, texture); }
    public void setVertexBuffer(int slot, com.mojang.renderpearl.api.buffers.GpuBufferSlice vertices) { slices.put("vertex" + slot, vertices); }
    /** Records a draw; the stand-in has no GPU to draw with. */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) { draws++; }
    public int draws() { return draws; }
    @Override public void close() { }
    private final java.util.Map<String, com.mojang.renderpearl.api.buffers.GpuBuffer> uniforms = new java.util.HashMap<>();
    public void setUniform(String name, com.mojang.renderpearl.api.buffers.GpuBuffer buffer) { uniforms.put(name, buffer); }
}

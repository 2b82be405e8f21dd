// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: only what this project calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    private static com.mojang.renderpearl.api.buffers.GpuBufferSlice projectionMatrixBuffer;
    private static com.mojang.blaze3d.ProjectionType projectionType = com.mojang.blaze3d.ProjectionType.PERSPECTIVE;
    private static com.mojang.renderpearl.api.buffers.GpuBufferSlice shaderFog;
    public static boolean isRenderingLevel;
    private static final org.joml.Matrix4fStack MODEL_VIEW_STACK = new org.joml.Matrix4fStack(16);
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final net.minecraft.client.renderer.DynamicUniforms DYNAMIC_UNIFORMS = new net.minecraft.client.renderer.DynamicUniforms();
    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getProjectionMatrixBuffer() { return projectionMatrixBuffer; }
    public static com.mojang.blaze3d.ProjectionType getProjectionType() { return projectionType; }
    public static void setProjectionMatrix(com.mojang.renderpearl.api.buffers.GpuBufferSlice buffer, com.mojang.blaze3d.ProjectionType type) { projectionMatrixBuffer = buffer; projectionType = type; }
    public static com.mojang.renderpearl.api.buffers.GpuBufferSlice getShaderFog() { return shaderFog; }
    public static void setShaderFog(com.mojang.renderpearl.api.buffers.GpuBufferSlice fog) { shaderFog = fog; }
    public static org.joml.Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static SamplerCache getSamplerCache() { return SAMPLER_CACHE; }
    public static net.minecraft.client.renderer.DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    /** The pipeline ready to bind; the stand-in's pipelines need no compiling. */
    public static com.mojang.renderpearl.api.pipeline.RenderPipeline getCompiledPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) { return pipeline; }
    private static final com.mojang.renderpearl.api.device.GpuDevice DEVICE = new com.mojang.renderpearl.api.device.GpuDevice();
    public static com.mojang.renderpearl.api.device.GpuDevice getDevice() { return DEVICE; }
    /** The stand-in client draws on whichever thread calls. */
    public static boolean isOnRenderThread() { return true; }
    private static final java.util.Deque<net.minecraft.resources.ResourceKey<net.neoforged.neoforge.client.pipeline.PipelineModifier>> MODIFIERS = new java.util.ArrayDeque<>();
    public static void pushPipelineModifier(net.minecraft.resources.ResourceKey<net.neoforged.neoforge.client.pipeline.PipelineModifier> key) { MODIFIERS.push(key); }
    public static void popPipelineModifier() { MODIFIERS.pop(); }
    /** The pipeline as compiled; the stand-in compiles every pipeline (it is its own compiled form). */
    public static @org.jspecify.annotations.Nullable Object getCompiledPipelineNullable(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) { return pipeline; }
    /** The shared index buffer that draws a topology in order. */
    public static final class AutoStorageIndexBuffer {
        private int indexCount;

        /**
         * Only records the largest count requested and builds no index data, unlike Minecraft's,
         * which grows its GPU buffer.
         */
        public void requestIndexCount(int count) {
            indexCount = Math.max(indexCount, count);
        }
    }

    private static final AutoStorageIndexBuffer SEQUENTIAL_QUADS = new AutoStorageIndexBuffer();

    /**
     * The topology is ignored, so every topology gets the same buffer; Minecraft keeps separate
     * sequential buffers for different draw modes.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology) {
        return SEQUENTIAL_QUADS;
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.DynamicUniforms: only what this project calls.
package net.minecraft.client.renderer;

/** Per-draw transform uniforms, each written into a fresh slice. */
public class DynamicUniforms {
    private static final int TRANSFORM_BYTES = 16 * Float.BYTES;

    /**
     * The model-view matrix is never written here.
     */
    public com.mojang.renderpearl.api.buffers.GpuBufferSlice writeTransform(org.joml.Matrix4fc modelView) {
        return new com.mojang.renderpearl.api.buffers.GpuBuffer(TRANSFORM_BYTES).slice();
    }
}

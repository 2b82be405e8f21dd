// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.CommandEncoder: only what this project calls.
package com.mojang.renderpearl.api.commands;

public class CommandEncoder {
    /** Opens a pass drawing into the colour (and optional depth) view; the stand-in records draws only. */
    public RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.renderpearl.api.textures.GpuTextureView color,
            java.util.Optional<org.joml.Vector4f> clearColor, com.mojang.renderpearl.api.textures.GpuTextureView depth, java.util.OptionalDouble clearDepth) {
        return new RenderPass();
    }
    public void clearColorAndDepthTextures(com.mojang.renderpearl.api.textures.GpuTexture color, org.joml.Vector4f clearColor, com.mojang.renderpearl.api.textures.GpuTexture depth, double clearDepth) { }
    /** Starts a GPU timer query; the stand-in has no GPU and times nothing. */
    public void timerQueryBegin() { }
    /** Ends the timer query begun last; with no GPU it measured no time. */
    public com.mojang.blaze3d.systems.GpuQuery timerQueryEnd() { return new com.mojang.blaze3d.systems.GpuQuery(0L); }
    /** Copies the data's remaining bytes into the slice; the stand-in keeps no GPU memory. */
    public void writeToBuffer(com.mojang.renderpearl.api.buffers.GpuBufferSlice slice, java.nio.ByteBuffer data) { }
}

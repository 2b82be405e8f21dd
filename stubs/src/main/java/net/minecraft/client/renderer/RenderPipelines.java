// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    private RenderPipelines() {}

    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline();
}

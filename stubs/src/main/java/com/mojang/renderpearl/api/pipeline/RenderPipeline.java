// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.RenderPipeline: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
}

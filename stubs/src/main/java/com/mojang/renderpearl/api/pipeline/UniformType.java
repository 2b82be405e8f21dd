// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.UniformType: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}

// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.ShaderType: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}

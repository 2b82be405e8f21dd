// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.PolygonMode: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
    FILL,
    WIREFRAME
}

// Stand-in for com.mojang.renderpearl.api.pipeline.PrimitiveTopology: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

/** How vertices join into primitives. */
public enum PrimitiveTopology {
    QUADS,
    TRIANGLES
}

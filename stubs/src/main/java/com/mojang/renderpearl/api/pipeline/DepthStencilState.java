// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.DepthStencilState: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class DepthStencilState {
    private CompareOp depthTest;
    private boolean writeDepth;
    public DepthStencilState(CompareOp depthTest, boolean writeDepth) { this.depthTest = depthTest; this.writeDepth = writeDepth; }
}

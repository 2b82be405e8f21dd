// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.CompareOp: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class CompareOp {
    public static final CompareOp GREATER_THAN_OR_EQUAL = new CompareOp();
}

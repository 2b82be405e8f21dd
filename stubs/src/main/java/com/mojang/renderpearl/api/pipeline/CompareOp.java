// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.CompareOp: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class CompareOp {
}

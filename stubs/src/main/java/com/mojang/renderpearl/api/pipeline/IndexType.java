// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.IndexType: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class IndexType {
}

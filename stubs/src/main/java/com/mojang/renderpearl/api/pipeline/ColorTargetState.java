// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.ColorTargetState: only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public class ColorTargetState {
    /** Writes every colour channel, no blending. */
    public static final ColorTargetState DEFAULT = new ColorTargetState();
}

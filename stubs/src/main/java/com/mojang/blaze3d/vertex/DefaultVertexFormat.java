// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final com.mojang.renderpearl.api.vertex.VertexFormat POSITION = com.mojang.renderpearl.api.vertex.VertexFormat.builder(0).addAttribute("Position", com.mojang.renderpearl.api.GpuFormat.RGB32_FLOAT).build();
    /** Position, uv, colour and light: 3 floats, 2 floats, 4 bytes and 2 shorts. */
    public static final VertexFormat PARTICLE = new VertexFormat(28);
}

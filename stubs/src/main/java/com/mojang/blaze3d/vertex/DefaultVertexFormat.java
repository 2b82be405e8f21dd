// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** Position, uv, colour and light: 3 floats, 2 floats, 4 bytes and 2 shorts. */
    public static final VertexFormat PARTICLE = new VertexFormat(28);
}

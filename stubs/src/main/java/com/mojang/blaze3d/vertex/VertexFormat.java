// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

/** The layout of one vertex. */
public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }
}

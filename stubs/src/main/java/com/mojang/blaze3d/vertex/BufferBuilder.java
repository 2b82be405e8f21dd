// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.nio.ByteBuffer;

/** Writes vertices of one format and topology; the stand-in counts them. */
public class BufferBuilder implements VertexConsumer {
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) {
        this.topology = topology;
        this.format = format;
    }

    /**
     * Only counts; Minecraft's writes the position into the memory.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    /** The mesh of the vertices written; quads take six indices each. */
    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData(ByteBuffer.allocate(vertices * format.getVertexSize()),
                new MeshData.DrawState(format, vertices, vertices / 4 * 6, topology));
    }
}

// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

/** Growable memory vertices are written into. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}

// Stand-in for Minecraft's com.mojang.blaze3d.buffers.Std140Builder: only what this project calls.
package com.mojang.blaze3d.buffers;

public class Std140Builder {
    private final java.nio.ByteBuffer buffer;

    private Std140Builder(java.nio.ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(java.nio.ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    /** Four ints on a 16-byte boundary. */
    public Std140Builder putIVec4(int x, int y, int z, int w) {
        align(16);
        buffer.putInt(x).putInt(y).putInt(z).putInt(w);
        return this;
    }

    /** Four floats on a 16-byte boundary. */
    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    private void align(int to) {
        while (buffer.position() % to != 0) buffer.put((byte) 0);
    }
}

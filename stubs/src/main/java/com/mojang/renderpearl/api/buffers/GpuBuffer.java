// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBuffer: only what this project calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
    private final long size;
    private boolean closed;

    public GpuBuffer() {
        this(0L);
    }

    public GpuBuffer(long size) {
        this.size = size;
    }

    public long size() { return size; }
    public void close() { closed = true; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0L, size); }
    public GpuBufferSlice slice(long offset, int length) { return new GpuBufferSlice(this, offset, length); }
}

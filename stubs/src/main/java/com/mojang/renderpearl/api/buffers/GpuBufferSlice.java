// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBufferSlice: only what this project calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
    private final GpuBuffer buffer;
    private final long offset;
    private final long length;

    public GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public long length() { return length; }
}

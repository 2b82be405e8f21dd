// Stand-in for Minecraft's com.mojang.blaze3d.vertex.UberGpuBuffer: only what this project calls.
package com.mojang.blaze3d.vertex;

public class UberGpuBuffer {
    /** One device buffer of the pool, carved up by its allocator. */
    public static class UberGpuBufferHeap {
    }
}

// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBufferSlice: only what this project calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBufferSlice {
}

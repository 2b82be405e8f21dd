// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBuffer: only what this project calls.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer {
}

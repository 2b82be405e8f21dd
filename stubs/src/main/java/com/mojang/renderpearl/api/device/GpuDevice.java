// Stand-in for Minecraft's com.mojang.renderpearl.api.device.GpuDevice: only what this project calls.
package com.mojang.renderpearl.api.device;

public class GpuDevice {
    public com.mojang.renderpearl.api.buffers.GpuBuffer createBuffer(java.util.function.Supplier<String> label, int usage, java.nio.ByteBuffer data) {
        return new com.mojang.renderpearl.api.buffers.GpuBuffer(data.remaining());
    }
    /** The stand-in has no graphics device. */
    public DeviceInfo getDeviceInfo() { return new DeviceInfo("none", "none"); }
    /** The stand-in has no GPU: buffers are plain sized handles and encoders record nothing. */
    public com.mojang.renderpearl.api.buffers.GpuBuffer createBuffer(java.util.function.Supplier<String> label, int usage, long size) {
        return new com.mojang.renderpearl.api.buffers.GpuBuffer(size);
    }
    public com.mojang.renderpearl.api.commands.CommandEncoder createCommandEncoder() {
        return new com.mojang.renderpearl.api.commands.CommandEncoder();
    }
}

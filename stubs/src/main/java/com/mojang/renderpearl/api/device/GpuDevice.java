// Stand-in for Minecraft's com.mojang.renderpearl.api.device.GpuDevice: only what this project calls.
package com.mojang.renderpearl.api.device;

public class GpuDevice {
}

// Stand-in for Minecraft's com.mojang.renderpearl.api.device.DeviceInfo: only what this project calls.
package com.mojang.renderpearl.api.device;

public class DeviceInfo {
}

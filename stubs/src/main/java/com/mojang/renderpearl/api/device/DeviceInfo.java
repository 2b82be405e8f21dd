// Stand-in for Minecraft's com.mojang.renderpearl.api.device.DeviceInfo: only what this project calls.
package com.mojang.renderpearl.api.device;

/** What the graphics device is: its name and the backend driving it. */
public record DeviceInfo(String name, String backendName) {
    /** Whether clip-space depth runs 0..1; the stand-in device uses -1..1. */
    public boolean isZZeroToOne() { return false; }
}

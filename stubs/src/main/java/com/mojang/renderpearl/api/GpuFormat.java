// Stand-in for Minecraft's com.mojang.renderpearl.api.GpuFormat: only what this project calls.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R8_UINT,
    RGBA16_UINT,
    RGB32_FLOAT,
    RG32_FLOAT,
    RGBA8_UNORM,
    D32_FLOAT
}

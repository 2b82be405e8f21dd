// Stand-in for Minecraft's com.mojang.renderpearl.api.GpuFormat: only what this project calls.
package com.mojang.renderpearl.api;

public class GpuFormat {
}

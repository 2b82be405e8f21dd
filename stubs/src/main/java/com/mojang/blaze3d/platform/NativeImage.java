// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage: only what this project calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}

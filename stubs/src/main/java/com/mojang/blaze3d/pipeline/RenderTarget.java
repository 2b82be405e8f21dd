// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget: only what this project calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}

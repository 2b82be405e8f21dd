// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem: only what this project calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}

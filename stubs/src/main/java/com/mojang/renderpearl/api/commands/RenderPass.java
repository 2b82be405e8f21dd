// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.RenderPass: only what this project calls.
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}

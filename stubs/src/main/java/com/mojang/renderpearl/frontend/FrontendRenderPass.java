// Stand-in for Minecraft's com.mojang.renderpearl.frontend.FrontendRenderPass: only what this project calls.
package com.mojang.renderpearl.frontend;

public class FrontendRenderPass {
}

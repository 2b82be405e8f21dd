// Stand-in for Minecraft's com.mojang.blaze3d.resource.GraphicsResourceAllocator: only what this project calls.
package com.mojang.blaze3d.resource;

public class GraphicsResourceAllocator {
}

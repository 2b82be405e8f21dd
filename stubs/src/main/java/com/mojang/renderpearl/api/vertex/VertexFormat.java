// Stand-in for Minecraft's com.mojang.renderpearl.api.vertex.VertexFormat: only what this project calls.
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
}

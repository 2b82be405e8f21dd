// Stand-in for Minecraft's com.mojang.blaze3d.vertex.MeshData: only what this project calls.
package com.mojang.blaze3d.vertex;

public class MeshData {
}

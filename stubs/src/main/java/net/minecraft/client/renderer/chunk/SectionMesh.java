// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionMesh: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class SectionMesh {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.CompiledSectionMesh: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class CompiledSectionMesh {
}

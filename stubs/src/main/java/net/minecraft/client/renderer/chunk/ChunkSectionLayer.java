// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.ChunkSectionLayer: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionLayer {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderSectionRegion: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class RenderSectionRegion {
}

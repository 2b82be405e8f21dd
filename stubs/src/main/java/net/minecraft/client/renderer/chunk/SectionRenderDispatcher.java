// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
}

// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private final net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher = new net.minecraft.client.renderer.chunk.SectionRenderDispatcher();

    public net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher() { return sectionRenderDispatcher; }
}

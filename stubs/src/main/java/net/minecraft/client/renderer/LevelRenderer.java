// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only what this project calls.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private final it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();

    public it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }

    /** The view grid, or null before a level is shown. */
    public ViewArea viewArea() { return null; }
    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();

    public SectionOcclusionGraph sectionOcclusionGraph() { return sectionOcclusionGraph; }
    private final net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher = new net.minecraft.client.renderer.chunk.SectionRenderDispatcher();

    public net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher() { return sectionRenderDispatcher; }
}

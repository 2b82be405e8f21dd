// Stand-in for Minecraft's net.minecraft.client.renderer.ViewArea: only what this project calls.
package net.minecraft.client.renderer;

public class ViewArea {
    private final int minSectionY;
    private final int maxSectionY;
    private net.minecraft.core.SectionPos center = net.minecraft.core.SectionPos.of(0, 0, 0);
    public ViewArea() { this.minSectionY = -4; this.maxSectionY = 19; }
    public ViewArea(net.minecraft.client.renderer.chunk.SectionRenderDispatcher dispatcher, int minY, int maxY, int minSectionY, int maxSectionY, int viewDistance, SectionOcclusionGraph graph) {
        this.minSectionY = minSectionY;
        this.maxSectionY = maxSectionY;
        this.viewDistance = viewDistance;
    }
    public void repositionCamera(net.minecraft.core.SectionPos center) { this.center = center; }
    private int viewDistance;
    /** Render distance in chunks this area was made for. */
    public int getViewDistance() { return viewDistance; }
    /** Sections in one column of the area (the level's height in sections). */
    public int sectionCount() { return 24; }
    public int size() { return 0; }
}

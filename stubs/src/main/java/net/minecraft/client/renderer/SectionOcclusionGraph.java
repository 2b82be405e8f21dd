// Stand-in for Minecraft's net.minecraft.client.renderer.SectionOcclusionGraph: only what this project calls.
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
    private ViewArea viewArea;
    /** Points the graph at {@code area} and starts its search again. */
    public void waitAndReset(ViewArea area) { this.viewArea = area; invalidate(); }
    public void invalidate() {
    }
}

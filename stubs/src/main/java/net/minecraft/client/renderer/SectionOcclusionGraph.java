// Stand-in for Minecraft's net.minecraft.client.renderer.SectionOcclusionGraph: only what this project calls.
package net.minecraft.client.renderer;

public class SectionOcclusionGraph {
    public void invalidate() {
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer: only what this project calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The cracks drawn over a block being broken. */
    public static class CrumblingOverlay {
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionMesh: only what this project calls.
package net.minecraft.client.renderer.chunk;

public interface SectionMesh {
    /** Whether any render layer holds geometry. */
    default boolean hasRenderableLayers() {
        return false;
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionMesh: only what this project calls.
package net.minecraft.client.renderer.chunk;

public interface SectionMesh {
    /** Whether any render layer holds geometry. */
    default boolean hasRenderableLayers() {
        return false;
    }
    /** The block entities the section draws; none in the stand-in's meshes. */
    default java.util.List<net.minecraft.world.level.block.entity.BlockEntity> getRenderableBlockEntities() {
        return java.util.List.of();
    }
}

// Stand-in for Minecraft's net.minecraft.client.model.BabyModelTransform: only what this project calls.
package net.minecraft.client.model;

public record BabyModelTransform(boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset, java.util.Set<String> headParts) implements net.minecraft.client.model.geom.builders.MeshTransformer {
    /**
     * Ignores all four components and halves the whole mesh, moved 12 along y; Minecraft's scales
     * the head parts and the body separately.
     */
    @Override public net.minecraft.client.model.geom.builders.MeshDefinition apply(net.minecraft.client.model.geom.builders.MeshDefinition mesh) { return mesh.transformed(pose -> pose.scaled(0.5F).translated(0, 24.0F * 0.5F, 0)); }
}

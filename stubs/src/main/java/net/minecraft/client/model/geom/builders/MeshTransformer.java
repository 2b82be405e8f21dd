// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshTransformer: only what this project calls.
package net.minecraft.client.model.geom.builders;

public interface MeshTransformer {
    MeshDefinition apply(MeshDefinition mesh);
    static MeshTransformer scaling(float factor) { return mesh -> mesh.transformed(pose -> pose.scaled(factor)); }
}

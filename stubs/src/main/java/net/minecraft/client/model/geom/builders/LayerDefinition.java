// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.LayerDefinition: only what this project calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int textureWidth;
    private final int textureHeight;
    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) { this.mesh = mesh; this.textureWidth = textureWidth; this.textureHeight = textureHeight; }
    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) { return new LayerDefinition(mesh, textureWidth, textureHeight); }
    public LayerDefinition apply(MeshTransformer transformer) { return new LayerDefinition(transformer.apply(mesh), textureWidth, textureHeight); }
    /**
     * The texture size reaches bake but sets no UVs in this stub, while Minecraft maps each cube's
     * faces by it.
     */
    public net.minecraft.client.model.geom.ModelPart bakeRoot() { return mesh.getRoot().bake(textureWidth, textureHeight); }
}

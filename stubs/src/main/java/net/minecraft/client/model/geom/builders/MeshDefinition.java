// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshDefinition: only what this project calls.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
    private final PartDefinition root;
    public MeshDefinition() { this(new PartDefinition(java.util.List.of(), net.minecraft.client.model.geom.PartPose.ZERO)); }
    private MeshDefinition(PartDefinition root) { this.root = root; }
    public PartDefinition getRoot() { return root; }
    public MeshDefinition transformed(java.util.function.UnaryOperator<net.minecraft.client.model.geom.PartPose> transform) { return new MeshDefinition(root.transformed(transform)); }
}

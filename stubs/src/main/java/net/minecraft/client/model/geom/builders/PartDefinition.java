// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.PartDefinition: only what this project calls.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
    private final java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes;
    private final net.minecraft.client.model.geom.PartPose partPose;
    private final java.util.Map<String, PartDefinition> children = new java.util.LinkedHashMap<>();
    public PartDefinition(java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes, net.minecraft.client.model.geom.PartPose partPose) { this.cubes = cubes; this.partPose = partPose; }
    /**
     * Replacing a name drops the old part's children here; Minecraft moves them onto the new part.
     */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, net.minecraft.client.model.geom.PartPose pose) { PartDefinition child = new PartDefinition(cubes.getCubes(), pose); children.put(name, child); return child; }
    public PartDefinition transformed(java.util.function.UnaryOperator<net.minecraft.client.model.geom.PartPose> transform) { PartDefinition copy = new PartDefinition(cubes, transform.apply(partPose)); children.forEach((name, child) -> copy.children.put(name, child.transformed(java.util.function.UnaryOperator.identity()))); return copy; }
    public net.minecraft.client.model.geom.ModelPart bake(int textureWidth, int textureHeight) { java.util.Map<String, net.minecraft.client.model.geom.ModelPart> baked = new java.util.LinkedHashMap<>(); children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight))); net.minecraft.client.model.geom.ModelPart part = new net.minecraft.client.model.geom.ModelPart(cubes, baked); part.setInitialPose(partPose); part.loadPose(partPose); return part; }
}

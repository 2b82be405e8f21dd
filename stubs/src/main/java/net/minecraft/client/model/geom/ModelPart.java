// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: only what this project calls.
package net.minecraft.client.model.geom;

public class ModelPart {
    /**
     * Holds only bounds, unlike the game's cube, which also keeps its UV faces.
     */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) { }
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final java.util.List<Cube> cubes;
    private final java.util.Map<String, ModelPart> children;
    private net.minecraft.client.model.geom.PartPose initialPose = net.minecraft.client.model.geom.PartPose.ZERO;
    public ModelPart(java.util.List<Cube> cubes, java.util.Map<String, ModelPart> children) { this.cubes = cubes; this.children = children; }
    public java.util.List<Cube> cubes() { return cubes; }
    public java.util.List<ModelPart> getAllParts() { java.util.List<ModelPart> all = new java.util.ArrayList<>(); all.add(this); children.values().forEach(c -> all.addAll(c.getAllParts())); return all; }
    public java.util.function.Function<String, ModelPart> createPartLookup() { java.util.Map<String, ModelPart> byName = new java.util.HashMap<>(); collect(byName); return byName::get; }
    private void collect(java.util.Map<String, ModelPart> byName) { children.forEach((name, child) -> { byName.putIfAbsent(name, child); child.collect(byName); }); }
    public void setInitialPose(net.minecraft.client.model.geom.PartPose pose) { this.initialPose = pose; }
    public void loadPose(net.minecraft.client.model.geom.PartPose pose) { x = pose.x(); y = pose.y(); z = pose.z(); xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot(); xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale(); }
    public void resetPose() { loadPose(initialPose); }
}

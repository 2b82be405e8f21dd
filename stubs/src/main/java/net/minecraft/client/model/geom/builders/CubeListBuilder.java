// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: only what this project calls.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    private final java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> cubes = new java.util.ArrayList<>();
    private int u;
    private int v;
    private boolean mirror;
    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder mirror(boolean mirror) { this.mirror = mirror; return this; }
    /**
     * The texture offset and mirror flag are not kept with the cube, unlike Minecraft, where each
     * box keeps them for its UVs.
     */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) { cubes.add(new net.minecraft.client.model.geom.ModelPart.Cube(x - grow.growX(), y - grow.growY(), z - grow.growZ(), x + w + grow.growX(), y + h + grow.growY(), z + d + grow.growZ())); return this; }
    public java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> getCubes() { return cubes; }
}

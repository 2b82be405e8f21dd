// Stand-in for Minecraft's net.minecraft.client.model.geom.PartPose: only what this project calls.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0, 0, 0, 0, 0, 0);
    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) { return new PartPose(x, y, z, xRot, yRot, zRot, 1, 1, 1); }
    public PartPose scaled(float factor) { return new PartPose(x * factor, y * factor, z * factor, xRot, yRot, zRot, xScale * factor, yScale * factor, zScale * factor); }
    public PartPose translated(float dx, float dy, float dz) { return new PartPose(x + dx, y + dy, z + dz, xRot, yRot, zRot, xScale, yScale, zScale); }
}

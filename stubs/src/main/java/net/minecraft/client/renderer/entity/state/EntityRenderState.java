// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.EntityRenderState: only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double distanceToCameraSq;
    public java.util.List<?> leashStates;
    public net.minecraft.network.chat.Component nameTag;
    public net.minecraft.network.chat.Component scoreText;
    public net.minecraft.world.phys.Vec3 nameTagAttachment;
    public float shadowRadius;
    public int lightCoords;
    public int outlineColor;
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, net.minecraft.world.phys.shapes.VoxelShape shapeBelow, float alpha) { }
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public final java.util.List<ShadowPiece> shadowPieces = new java.util.ArrayList<>();
}

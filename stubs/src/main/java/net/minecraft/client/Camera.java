// Stand-in for Minecraft's net.minecraft.client.Camera: only what this project calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** Where the view is: at the camera entity's eyes, in the open air. */
public class Camera {
    private Vec3 fixedPosition;
    private Entity fixedEntity;
    private net.minecraft.client.multiplayer.ClientLevel cameraLevel;
    private float yRot;
    private float xRot;
    private float roll;
    private boolean initialized;
    private final net.minecraft.client.renderer.culling.Frustum cullFrustum = new net.minecraft.client.renderer.culling.Frustum();
    public boolean isInitialized() { return initialized || entity() != null; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public void setEntity(Entity entity) { this.fixedEntity = entity; this.initialized = true; }
    public void setLevel(net.minecraft.client.multiplayer.ClientLevel level) { this.cameraLevel = level; }
    public void setPosition(Vec3 position) { this.fixedPosition = position; this.initialized = true; }
    public void setRotation(float yRot, float xRot, float roll) { this.yRot = yRot; this.xRot = xRot; this.roll = roll; }
    private org.joml.Quaternionf rotation() { return new org.joml.Quaternionf().rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), -roll * ((float) Math.PI / 180F)); }
    public org.joml.Vector3fc upVector() { return new org.joml.Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation()); }
    public org.joml.Vector3fc leftVector() { return new org.joml.Vector3f(1.0F, 0.0F, 0.0F).rotate(rotation()); }
    /** The view rotation (the inverse of the camera's orientation) written into {@code into}. */
    public org.joml.Matrix4f getViewRotationMatrix(org.joml.Matrix4f into) { return into.rotation(rotation().conjugate()); }
    public net.minecraft.client.renderer.culling.Frustum getCullFrustum() { return cullFrustum; }
    public float getFov() { return Minecraft.getInstance().options.fov().get(); }
    /**
     * Does nothing in this stub, so the cull frustum is never set from these matrices, unlike
     * Minecraft, which prepares it here.
     */
    public void prepareCullFrustum(org.joml.Matrix4f rotation, org.joml.Matrix4f projection, Vec3 position) { }
    public void tick() { }
    /**
     * Both this and tick do nothing in this stub, so position and rotation change only through the
     * setters or the entity; Minecraft's update places and turns the camera from its entity each
     * frame.
     */
    public void update(DeltaTracker delta) { }
    /** Copies where the camera is into the frame's camera state. */
    public void extractRenderState(net.minecraft.client.renderer.state.level.CameraRenderState state, DeltaTracker delta) {
        state.pos = position();
        state.initialized = isInitialized();
        state.blockPos = net.minecraft.core.BlockPos.containing(state.pos);
        getViewRotationMatrix(state.viewRotationMatrix);
    }
    private final net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe = new net.minecraft.world.attribute.EnvironmentAttributeProbe();

    public net.minecraft.world.attribute.EnvironmentAttributeProbe attributeProbe() { return attributeProbe; }
    public Entity entity() {
        if (fixedEntity != null) return fixedEntity;
        return Minecraft.getInstance().getCameraEntity();
    }

    public Vec3 position() {
        if (fixedPosition != null) return fixedPosition;
        Entity e = entity();
        return e == null ? Vec3.ZERO : e.getEyePosition();
    }

    /**
     * Always NONE in this stub, whereas Minecraft reports the fluid or other medium the camera is
     * in.
     */
    public FogType getFluidInCamera() {
        return FogType.NONE;
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.InterpolationHandler: only what this project calls.
package net.minecraft.world.entity;

public interface InterpolationHandler {
    net.minecraft.core.PositionAndRotation target();

    boolean interpolateTo(PositionPath position, float yRot, float xRot, boolean hasRotation);

    void interpolate();

    void applyPredictedMovement(net.minecraft.world.phys.Vec3 delta);

    boolean hasActiveInterpolation();

    void cancel();
}

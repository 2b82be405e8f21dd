// Stand-in for Minecraft's net.minecraft.world.entity.LinearInterpolationHandler: only what this project calls.
package net.minecraft.world.entity;

/** The stand-in moves the entity straight to the position it is sent; there are no frames to smooth. */
public class LinearInterpolationHandler implements InterpolationHandler {
    private final Entity entity;
    private net.minecraft.core.PositionAndRotation target;

    private LinearInterpolationHandler(Entity entity) { this.entity = entity; }

    /**
     * steps is ignored; the game spreads the move over that many ticks.
     */
    public static InterpolationHandler create(Entity entity, int steps) { return new LinearInterpolationHandler(entity); }

    @Override public net.minecraft.core.PositionAndRotation target() { return target; }

    @Override public boolean interpolateTo(PositionPath position, float yRot, float xRot, boolean hasRotation) {
        if (position == null) return false;
        target = new net.minecraft.core.PositionAndRotation(position.endPosition(), yRot, xRot);
        entity.setPos(position.endPosition());
        return true;
    }

    @Override public void interpolate() { target = null; }

    @Override public void applyPredictedMovement(net.minecraft.world.phys.Vec3 delta) { entity.setPos(entity.position().add(delta)); }

    @Override public boolean hasActiveInterpolation() { return target != null; }

    @Override public void cancel() { target = null; }
}

package com.melnevex.portals.portal;

/**
 * The seam itself for one bonded pair.
 *
 * <p>Maps positions and directions from the source doorway's frame into the
 * destination's. Crossing mirrors the lateral axis and reverses the normal
 * one; the vertical axis is kept. Yaw and pitch are read off the mapped view
 * vector.
 */
public record PortalTransform(PortalFrame source, PortalFrame destination) {
    public static PortalTransform between(PortalFrame source, PortalFrame destination) {
        return new PortalTransform(source, destination);
    }

    private double scaleX() {
        // Widths and heights are divided directly; a zero-sized source gives an infinite or NaN
        // scale.
        return this.destination.width() / this.source.width();
    }

    private double scaleY() {
        return this.destination.height() / this.source.height();
    }

    /**
     * Whether the two openings differ in width or height.
     */
    public boolean isScaled() {
        return Math.abs(scaleX() - 1.0) > 1.0e-6 || Math.abs(scaleY() - 1.0) > 1.0e-6;
    }

    /**
     * The destination point corresponding to a source point, with the unit
     * fractions kept continuous rather than rounded to blocks.
     */
    public Vec3d mapPosition(Vec3d position) {
        Vec3d local = this.source.localOf(position);
        // 1 - u mirrors the lateral fraction and -w puts a point in front of the source behind the
        // destination; for example, u=0.25, w=0.1 becomes u=0.75, w=-0.1.
        return this.destination.pointOf(1.0 - local.x(), local.y(), -local.z());
    }

    /**
     * A direction mirrored across the seam into the destination's basis.
     */
    public Vec3d mapLook(Vec3d direction) {
        Vec3d local = localDirection(direction);
        // Directions are not scaled, so a look vector keeps its length and its angles can be read
        // directly.
        return worldDirection(new Vec3d(-local.x(), local.y(), -local.z()));
    }

    /**
     * Motion mapped like a direction, with its lateral and vertical components
     * scaled by the ratio of the openings' sizes.
     */
    public Vec3d mapVelocity(Vec3d velocity) {
        Vec3d local = localDirection(velocity);
        // Only lateral and vertical components are scaled; for example, going from a 2-wide to a
        // 4-wide doorway doubles sideways speed while normal speed is unchanged.
        return worldDirection(new Vec3d(-local.x() * scaleX(), local.y() * scaleY(), -local.z()));
    }

    /**
     * The velocity an actor carries across the seam; the position does not
     * affect it.
     */
    public Vec3d mapVelocity(Vec3d position, Vec3d velocity) {
        return mapVelocity(velocity);
    }

    public float mapYaw(double sourceYaw) {
        Vec3d look = lookVector(sourceYaw, 0.0);
        return (float) mapLook(look).azimuthDegrees();
    }

    /**
     * Pitch follows yaw for free: mapping the full view vector and reading both
     * angles off it keeps the pair consistent where the two axes meet.
     */
    public float mapPitch(double sourceYaw, double sourcePitch) {
        Vec3d look = lookVector(sourceYaw, sourcePitch);
        Vec3d mapped = mapLook(look);
        return (float) -mapped.elevationDegrees();
    }

    private Vec3d localDirection(Vec3d direction) {
        // Projection by dot products assumes right, up and normal are orthonormal.
        return new Vec3d(
                direction.dot(this.source.right()),
                direction.dot(this.source.up()),
                direction.dot(this.source.normal())
        );
    }

    private Vec3d worldDirection(Vec3d local) {
        return this.destination.right().scale(local.x())
                .add(this.destination.up().scale(local.y()))
                .add(this.destination.normal().scale(local.z()));
    }

    /**
     * Minecraft's view vector, from its yaw and pitch.
     */
    public static Vec3d lookVector(double yaw, double pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRadians);
        return new Vec3d(
                -Math.sin(yawRadians) * cosPitch,
                -Math.sin(pitchRadians),
                Math.cos(yawRadians) * cosPitch
        );
    }
}

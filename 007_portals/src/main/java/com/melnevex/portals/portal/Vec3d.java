package com.melnevex.portals.portal;

import net.minecraft.world.phys.Vec3;

/**
 * An immutable double-precision vector used by the portal model, so that the pure geometry
 * (frames, transforms, crossing detection) does not depend on Minecraft's {@link Vec3}.
 */
public record Vec3d(double x, double y, double z) {

    public static final Vec3d ZERO = new Vec3d(0.0, 0.0, 0.0);

    public static Vec3d of(double x, double y, double z) {
        return new Vec3d(x, y, z);
    }

    public static Vec3d of(Vec3 vector) {
        return new Vec3d(vector.x, vector.y, vector.z);
    }

    public Vec3 toMinecraft() {
        return new Vec3(x, y, z);
    }

    public Vec3d add(Vec3d other) {
        return new Vec3d(x + other.x, y + other.y, z + other.z);
    }

    public Vec3d subtract(Vec3d other) {
        return new Vec3d(x - other.x, y - other.y, z - other.z);
    }

    public Vec3d scale(double factor) {
        return new Vec3d(x * factor, y * factor, z * factor);
    }

    public double dot(Vec3d other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vec3d cross(Vec3d other) {
        return new Vec3d(
                y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x);
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    /** The unit vector in this direction; a zero (or non-finite) vector stays as it is. */
    public Vec3d normalize() {
        double length = length();
        // !(length > 1e-12) also catches NaN. A near-zero vector is returned as it is instead of
        // being divided by almost nothing.
        if (!(length > 1.0e-12) || !Double.isFinite(length)) {
            return this;
        }
        return new Vec3d(x / length, y / length, z / length);
    }

    /** The point {@code t} of the way from this vector to {@code other}. */
    public Vec3d lerp(Vec3d other, double t) {
        // t is not clamped. t = 0 gives this vector, t = 1 gives other, and values outside 0..1
        // extrapolate.
        return new Vec3d(x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t);
    }

    /**
     * Horizontal heading in Minecraft's yaw convention: 0 faces +Z (south), 90 faces -X (west),
     * so that {@code PortalTransform.lookVector(v.azimuthDegrees(), 0)} points along {@code v}.
     */
    public double azimuthDegrees() {
        // (0, 0, 1) gives 0, (-1, 0, 0) gives 90 and (1, 0, 0) gives -90. The range is -180..180.
        return Math.toDegrees(Math.atan2(-x, z));
    }

    /** Angle above the horizontal plane in degrees, positive upward (-90..90). */
    public double elevationDegrees() {
        // Straight up gives 90. The zero vector gives 0.
        return Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
    }

    public boolean isFinite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }
}

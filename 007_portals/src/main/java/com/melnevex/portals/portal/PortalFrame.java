package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The placed geometry of a portal: the plane it lies in and the aperture it cuts in that plane.
 *
 * <p>The axes are unit vectors and mutually perpendicular. {@code u} runs 0 (left edge) to 1 (right
 * edge) along {@code right}; {@code v} runs 0 (bottom) to 1 (top) along {@code up}. The normal is
 * {@code right × up} and is derived rather than stored.
 *
 * @param origin world position of the aperture's bottom-left corner
 * @param right  unit vector toward increasing {@code u}
 * @param up     unit vector toward increasing {@code v}
 * @param width  aperture width in metres
 * @param height aperture height in metres
 */
public record PortalFrame(Vec3d origin, Vec3d right, Vec3d up, double width, double height) {

    /**
     * The codec builds through the canonical constructor, so stored frames with non-unit or skewed
     * axes fail to load instead of being normalised.
     */
    public static final Codec<PortalFrame> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Vec3dCodec.CODEC.fieldOf("origin").forGetter(PortalFrame::origin),
            Vec3dCodec.CODEC.fieldOf("right").forGetter(PortalFrame::right),
            Vec3dCodec.CODEC.fieldOf("up").forGetter(PortalFrame::up),
            Codec.DOUBLE.fieldOf("width").forGetter(PortalFrame::width),
            Codec.DOUBLE.fieldOf("height").forGetter(PortalFrame::height)
    ).apply(instance, PortalFrame::new));

    private static final double ORTHONORMAL_TOLERANCE = 1.0e-6;
    private static final double MIN_EXTENT = 0.001;
    private static final double MAX_EXTENT = 4096.0;

    /**
     * The checks run in this order: nulls first so that isFinite cannot throw, then finiteness, so
     * that the length and dot tests never see NaN.
     */
    public PortalFrame {
        if (origin == null || right == null || up == null) {
            throw new IllegalArgumentException("portal frame needs an origin, a right axis and an up axis");
        }
        if (!origin.isFinite() || !right.isFinite() || !up.isFinite()) {
            throw new IllegalArgumentException("portal frame contains a non-finite component");
        }
        // Negated comparisons make a NaN width or height fail the minimum check.
        if (!(width >= MIN_EXTENT) || !(height >= MIN_EXTENT) || width > MAX_EXTENT || height > MAX_EXTENT) {
            throw new IllegalArgumentException("portal aperture " + width + "x" + height + " is out of range");
        }
        // Squared lengths are compared to avoid a square root; a tolerance of 1e-6 on the square
        // is roughly 5e-7 on the length.
        if (Math.abs(right.lengthSquared() - 1.0) > ORTHONORMAL_TOLERANCE
                || Math.abs(up.lengthSquared() - 1.0) > ORTHONORMAL_TOLERANCE) {
            throw new IllegalArgumentException("portal frame axes must be unit length");
        }
        if (Math.abs(right.dot(up)) > ORTHONORMAL_TOLERANCE) {
            throw new IllegalArgumentException("portal frame axes must be perpendicular");
        }
    }

    /** Builds a frame, normalising the axes first. */
    public static PortalFrame of(Vec3d origin, Vec3d right, Vec3d up, double width, double height) {
        // Only the lengths are fixed here; axes that are not perpendicular are still rejected by
        // the constructor.
        return new PortalFrame(origin, right.normalize(), up.normalize(), width, height);
    }

    /** Unit normal of the aperture plane. */
    public Vec3d normal() {
        // Right cross up: with right = +X and up = +Y the normal is +Z, which is the side that
        // counts as in front.
        return right.cross(up);
    }

    public Vec3d rightAxis() {
        return right;
    }

    public Vec3d upAxis() {
        return up;
    }

    /** Aperture area in square metres. */
    public double apertureArea() {
        return width * height;
    }

    /**
     * Maps a world position into the frame's local coordinates: {@code u} and {@code v} measured
     * across the aperture from its bottom-left corner, {@code w} the signed distance from the plane.
     */
    public Vec3d localOf(Vec3d position) {
        // u and v are divided by the extents to give fractions of the aperture, while w stays in
        // metres because the normal is unit length.
        Vec3d relative = position.subtract(origin);
        return new Vec3d(
                relative.dot(right) / width,
                relative.dot(up) / height,
                relative.dot(normal())
        );
    }

    /** World position of a local point: the inverse of {@link #localOf(Vec3d)}. */
    public Vec3d pointOf(double u, double v, double w) {
        return origin
                .add(right.scale(u * width))
                .add(up.scale(v * height))
                .add(normal().scale(w));
    }

    public Vec3d pointOf(Vec3d local) {
        return pointOf(local.x(), local.y(), local.z());
    }

    /**
     * Signed distance from position to the aperture plane: positive in front, negative behind.
     */
    public double signedDistance(Vec3d position) {
        // This equals the w component of localOf; keep the two in step, since crossing detection
        // uses this one and the aperture test uses localOf.
        return position.subtract(origin).dot(normal());
    }

    /** Whether a local point lies within the aperture rectangle, widened by a margin. */
    public static boolean insideAperture(Vec3d local, double margin) {
        // Inclusive bounds, so points exactly on the widened edge count as inside.
        return local.x() >= -margin && local.x() <= 1.0 + margin
                && local.y() >= -margin && local.y() <= 1.0 + margin;
    }

    /** World position of the aperture centre. */
    public Vec3d center() {
        return pointOf(0.5, 0.5, 0.0);
    }

    /** The four corners in local order: bottom-left, bottom-right, top-left, top-right. */
    public Vec3d[] corners() {
        return new Vec3d[] {
                pointOf(0.0, 0.0, 0.0),
                pointOf(1.0, 0.0, 0.0),
                pointOf(0.0, 1.0, 0.0),
                pointOf(1.0, 1.0, 0.0)
        };
    }
}

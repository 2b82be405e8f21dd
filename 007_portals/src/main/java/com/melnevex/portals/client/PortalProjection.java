package com.melnevex.portals.client;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Oblique near-plane clipping of a projection onto a portal aperture's plane.
 *
 * <p>The projection's near plane is replaced by the aperture plane, given in
 * eye space, so that nothing between the camera and the aperture is drawn.
 * When the plane cannot be used the projection is returned unchanged.
 */
public final class PortalProjection {

    /**
     * How far in front of the eye the plane must be (as {@code -w} in eye
     * space) before the projection is clipped.
     */
    public static final float MIN_EYE_CLEARANCE = 0.001f;

    private PortalProjection() {
    }

    /**
     * Replace the near plane with the aperture's.
     *
     * @param viewPlane the aperture plane in eye space, normal towards the camera
     * @param zeroToOne whether clip-space depth runs from 0 to 1 rather than -1 to 1
     * @return a clipped copy of {@code projection}, or an unchanged copy
     */
    public static Matrix4f clip(Matrix4f projection, Vector4f viewPlane, boolean zeroToOne) {
        Matrix4f result = new Matrix4f(projection);

        // A plane too close to the eye, behind it, or not finite leaves the projection as is.
        if (viewPlane.w >= -MIN_EYE_CLEARANCE || !finite(viewPlane)) {
            return result;
        }

        Matrix4f unprojector = new Matrix4f(projection);
        // A zero or near-zero determinant would make the inversion below produce garbage, so such
        // a projection is left unclipped.
        if (!Float.isFinite(unprojector.determinant()) || Math.abs(unprojector.determinant()) < 1e-20f) {
            return result;
        }
        unprojector.invert();

        // Find the frustum corner farthest along the plane normal; the plane is
        // scaled by it before it replaces the near row.
        float farZ = zeroToOne ? 0f : -1f;
        float farthest = 0f;
        for (int c = 0; c < 8; c++) {
            float x = (c & 1) == 0 ? -1f : 1f;
            float y = (c & 2) == 0 ? -1f : 1f;
            // Bits 0 to 2 of c choose x, y and z, so c from 0 to 7 covers all eight frustum
            // corners.
            float z = (c & 4) == 0 ? farZ : 1f;

            Vector4f corner = unprojector.transform(new Vector4f(x, y, z, 1f));
            float distance = viewPlane.dot(corner);
            if (Float.isFinite(distance) && distance > farthest) {
                farthest = distance;
            }
        }
        // If no corner lies on the positive side of the plane, there is nothing to scale by, so
        // the projection is returned unchanged.
        if (!(farthest > 1e-6f)) {
            return result;
        }

        // After scaling, the farthest corner maps to depth 1. For example, in a 0-to-1 range with
        // farthest equal to 4, the scale is 0.25.
        float scale = (zeroToOne ? 1f : 2f) / farthest;
        // The third row becomes the fourth row minus the scaled plane, which puts the near clip on
        // the aperture.
        result.m02(result.m03() - viewPlane.x * scale)
                .m12(result.m13() - viewPlane.y * scale)
                .m22(result.m23() - viewPlane.z * scale)
                .m32(result.m33() - viewPlane.w * scale);
        return result;
    }

    private static boolean finite(Vector4f v) {
        return Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z)
                && Float.isFinite(v.w);
    }
}

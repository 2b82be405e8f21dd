package com.melnevex.portals.client;

import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import org.joml.Matrix4f;

/**
 * Builds a portal's window projection.
 *
 * <p>The result is {@code sampling * sourceView * inverse(linearMap(transform)) * inverse(destinationView)}:
 * the destination view is undone, the portal transform's linear part is undone, and the source
 * view and sampling matrices are applied on top.
 *
 * <p>Degenerate input — a non-invertible matrix or a non-finite result — degrades to a copy of the
 * sampling matrix rather than producing NaNs.
 */
public final class PortalWindow {
    /**
     * Determinants at or below this magnitude are treated as singular, because inverting a
     * near-singular float matrix produces huge or non-finite entries.
     */
    private static final float MIN_DETERMINANT = 1.0e-8F;

    private PortalWindow() {}

    /**
     * Composes the window projection for a portal's view.
     *
     * @param sampling        the matrix the view is sampled with; also the fallback result
     * @param sourceView      the source camera's view matrix
     * @param destinationView the destination camera's view matrix; must be invertible
     * @param transform       the portal transform whose linear part is undone
     * @return the composed matrix, or a copy of {@code sampling} for degenerate input
     */
    public static Matrix4f projection(
            Matrix4f sampling,
            Matrix4f sourceView,
            Matrix4f destinationView,
            PortalTransform transform
    ) {
        Matrix4f linear = linearMap(transform);
        // Both inverses are checked before anything is composed, so a degenerate transform or
        // camera returns the sampling fallback instead of a NaN matrix.
        if (!invertible(linear) || !invertible(destinationView)) {
            // A fresh copy is returned so the caller can mutate the result without altering the
            // sampling matrix it passed in.
            return new Matrix4f(sampling);
        }

        // Copies are inverted because JOML's invert() works in place, and inverting directly would
        // overwrite the caller's destinationView.
        Matrix4f inverseLinear = new Matrix4f(linear).invert();
        Matrix4f inverseDestination = new Matrix4f(destinationView).invert();
        // JOML mul post-multiplies, so this chain reads right to left: the destination view is
        // undone first and sampling is applied last.
        Matrix4f map = new Matrix4f(sampling)
                .mul(sourceView)
                .mul(inverseLinear)
                .mul(inverseDestination);

        // Only the diagonal entries are checked for finiteness, as a cheap test for NaN or
        // infinity spreading through the product.
        return finite(map) ? map : new Matrix4f(sampling);
    }

    /**
     * The transform's linear part as a 4x4 matrix, built by mapping the three basis directions;
     * no translation.
     */
    static Matrix4f linearMap(PortalTransform transform) {
        // mapVelocity is used so translation is left out. Mapping each unit axis gives one column
        // of the linear part.
        var x = transform.mapVelocity(new Vec3d(1.0D, 0.0D, 0.0D));
        var y = transform.mapVelocity(new Vec3d(0.0D, 1.0D, 0.0D));
        var z = transform.mapVelocity(new Vec3d(0.0D, 0.0D, 1.0D));

        // The Matrix4f constructor takes column-major order, so each mapped axis becomes a column.
        return new Matrix4f(
                (float) x.x(), (float) x.y(), (float) x.z(), 0.0F,
                (float) y.x(), (float) y.y(), (float) y.z(), 0.0F,
                (float) z.x(), (float) z.y(), (float) z.z(), 0.0F,
                0.0F, 0.0F, 0.0F, 1.0F);
    }

    private static boolean invertible(Matrix4f matrix) {
        float determinant = matrix.determinant();
        return Float.isFinite(determinant) && Math.abs(determinant) > MIN_DETERMINANT;
    }

    private static boolean finite(Matrix4f matrix) {
        return Float.isFinite(matrix.m00())
                && Float.isFinite(matrix.m11())
                && Float.isFinite(matrix.m22())
                && Float.isFinite(matrix.m33());
    }
}

package com.melnevex.portals.client;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The portal's screen coverage in normalized device coordinates.
 */
public record PortalScreenRect(float minX, float minY, float maxX, float maxY) {
    /** The whole screen — the answer whenever the window cannot be bounded. */
    public static PortalScreenRect full() {
        return new PortalScreenRect(-1.0F, -1.0F, 1.0F, 1.0F);
    }

    /**
     * Project the window to normalized device coordinates with the combined projection.
     * Any corner behind the camera makes the window unbounded: a perspective divide lands the
     * far side of the projective line on the near side of the screen.
     */
    public static PortalScreenRect covering(List<Vector3f> mesh, Matrix4f projection, int width, int height) {
        // An absent or empty mesh cannot be bounded, so the whole screen is used.
        if (mesh == null || mesh.isEmpty()) return full();
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (Vector3f corner : mesh) {
            Vector4f clip = projection.transform(new Vector4f(corner, 1.0F));
            // A corner at or behind the eye (w <= 0) would flip sign in the divide, so the window
            // counts as unbounded.
            if (clip.w <= 0.0F || !Float.isFinite(clip.x) || !Float.isFinite(clip.y)) return full();
            float u = clip.x / clip.w;
            float v = clip.y / clip.w;
            // A tiny positive w can still overflow the divide to infinity.
            if (!Float.isFinite(u) || !Float.isFinite(v)) return full();
            minX = Math.min(minX, u);
            maxX = Math.max(maxX, u);
            minY = Math.min(minY, v);
            maxY = Math.max(maxY, v);
        }
        /* Padding for the partial coverage of edge pixels, and so a crop is never empty. */
        float padX = 4.0F / Math.max(1, width);
        // Four pixels in NDC: the screen spans 2 units, so 4/width is two pixels each side; a
        // 1920-wide screen gives about 0.0021. Width 0 is treated as 1.
        float padY = 4.0F / Math.max(1, height);
        minX = Math.max(-1.0F, minX - padX);
        maxX = Math.min(1.0F, maxX + padX);
        minY = Math.max(-1.0F, minY - padY);
        maxY = Math.min(1.0F, maxY + padY);
        // The negated comparison also catches NaN, and an empty or inverted crop after clamping
        // falls back to the whole screen.
        if (!(maxX > minX) || !(maxY > minY)) return full();
        return new PortalScreenRect(minX, minY, maxX, maxY);
    }

    /**
     * The projection narrowed to this rectangle: the rectangle is stretched and recentred to
     * fill the whole clip space.
     */
    public Matrix4f crop(Matrix4f projection) {
        // The crop scales the rectangle to span 2 units and shifts its centre to 0; e.g. x in [0,
        // 0.5] gives sx = 4 and offset -1, mapping 0 to -1 and 0.5 to 1. The constructor from
        // covering always leaves max > min, so the divisions are finite.
        float sx = 2.0F / (maxX - minX);
        float sy = 2.0F / (maxY - minY);
        return new Matrix4f()
                .m00(sx)
                .m11(sy)
                .m30(-(maxX + minX) / (maxX - minX))
                .m31(-(maxY + minY) / (maxY - minY))
                .mul(projection);
    }

    /** Where this rectangle sits on the parent target, in normalized texture coordinates. */
    public float minU() {
        // NDC [-1, 1] maps to texture [0, 1]; e.g. minX -0.5 gives 0.25.
        return (minX + 1.0F) * 0.5F;
    }

    public float minV() {
        return (minY + 1.0F) * 0.5F;
    }

    public float widthU() {
        return (maxX - minX) * 0.5F;
    }

    public float heightV() {
        return (maxY - minY) * 0.5F;
    }

    /**
     * The child target's pixel size for this rectangle: the share of the parent it covers,
     * halved unless at full resolution, rounded up to a multiple of 32. Never more than the parent.
     */
    public int targetWidth(int parentWidth, boolean fullResolution) {
        return targetPixels(parentWidth, widthU(), fullResolution);
    }

    public int targetHeight(int parentHeight, boolean fullResolution) {
        return targetPixels(parentHeight, heightV(), fullResolution);
    }

    private static int targetPixels(int parentPixels, float coverage, boolean fullResolution) {
        // Coverage is a fraction of the parent; at half resolution 0.3 of 1000 pixels needs
        // ceil(150) = 150. At least one pixel is asked for.
        int wanted = Math.max(1, (int) Math.ceil(parentPixels * coverage * (fullResolution ? 1.0F : 0.5F)));
        // 150 rounds up to 160; the rounding can exceed the parent, hence the clamp below.
        int rounded = (wanted + 31) / 32 * 32;
        return Math.min(parentPixels, rounded);
    }
}

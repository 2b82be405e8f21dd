package com.melnevex.portals.client;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Camera-space geometry for meeting a portal: which side the eye is on, whether a portal is
 * worth drawing, and the window mesh drawn for it.
 */
public final class PortalSeam {
    public static final double FRONT = 0.0;

    /** The depth in front of the eye that close window corners are projected onto. */
    public static final float MESH_NEAR = 0.08F;

    /** How far behind the plane the eye still counts as straddling it. */
    public static final double STRADDLE = 0.6;

    /** Any window corner nearer the eye than this makes the whole window drop to the mesh standoff. */
    public static final float CLOSE = 0.3F;

    /** The camera-space depth the window ring is clipped at; nothing nearer the eye survives. */
    private static final float CAMERA_CUT = -0.001F;

    private PortalSeam() {
    }

    /** True when the eye looks at the face, where the destination is. */
    public static boolean front(double signedDistance) {
        // Exactly on the plane counts as not in front, so it falls to straddle instead.
        return signedDistance > 0.0;
    }

    /** True while the eye is on or just behind the plane, within {@link #STRADDLE}. */
    public static boolean straddle(double signedDistance) {
        return signedDistance <= 0.0 && signedDistance >= -STRADDLE;
    }

    /** True while the portal is near enough, on a usable side, and worth drawing. */
    public static boolean visible(PortalFrame frame, Vec3d eye, boolean inFrustum) {
        double signed = frame.signedDistance(eye);
        // Too far behind the plane to be straddling it.
        if (signed < -STRADDLE) return false;
        // 16384 is 128 squared, so portals beyond 128 blocks of the eye are skipped.
        if (frame.center().subtract(eye).lengthSquared() > 16384.0) return false;
        /* Behind the plane only counts while the eye is inside the aperture. */
        if (signed <= 0.0 && !PortalFrame.insideAperture(frame.localOf(eye), 0.0)) return false;
        // Out of the frustum it is still drawn when the eye is within half a block of the aperture
        // or straddling, so the crossing never flickers.
        return inFrustum || PortalFrames.distanceToAperture(frame, eye) <= 0.5 || signed <= 0.0;
    }

    /**
     * The position the given projection and rotation actually view from: the camera offset by
     * the optical centre of their combined inverse. Falls back to the camera when that centre
     * cannot be found.
     */
    public static Vec3d eye(Vec3d camera, Matrix4f projection, Matrix4f rotation) {
        // A missing or non-finite input returns the camera unchanged, which may be null.
        if (camera == null || !camera.isFinite() || projection == null || rotation == null) return camera;
        // The inverse maps normalized device points back to camera-relative positions.
        Matrix4f point = new Matrix4f(projection).mul(rotation).invert();
        Vector3f origin = opticalOrigin(point);
        if (origin == null) return camera;
        Vec3d eye = new Vec3d(origin.x, origin.y, origin.z);
        return eye.isFinite() ? camera.add(eye) : camera;
    }

    /**
     * The inverse of {@code base} applied to {@code sampling} and {@code view}, made affine.
     * Null when any input is missing or either matrix is close to singular.
     */
    public static Matrix4f opticalView(Matrix4f base, Matrix4f sampling, Matrix4f view) {
        if (base == null || sampling == null || view == null) return null;
        Matrix4f inverseBase = new Matrix4f(base);
        float det = inverseBase.determinant();
        // The base is checked before inverting so a singular matrix yields null rather than
        // garbage.
        if (!Float.isFinite(det) || Math.abs(det) < 1.0e-20F) return null;
        Matrix4f optical = inverseBase.invert().mul(sampling).mul(view);
        /* Drop the projective row so only the affine part remains. */
        optical.m03(0.0F).m13(0.0F).m23(0.0F).m33(1.0F);
        float opticalDet = optical.determinant();
        if (!Float.isFinite(opticalDet) || Math.abs(opticalDet) < 1.0e-8F) return null;
        return optical;
    }

    /**
     * The optical centre: the closest approach of two rays unprojected through the screen
     * centre and the right edge, each from the near (z = 1) to the far (z = 0) plane.
     */
    private static Vector3f opticalOrigin(Matrix4f point) {
        // Two rays through different screen points meet at the optical centre; closest approach
        // tolerates rounding when they miss slightly.
        Vector3f nearLeft = unproject(point, 0.0F, 0.0F, 1.0F);
        Vector3f farLeft = unproject(point, 0.0F, 0.0F, 0.0F);
        Vector3f nearRight = unproject(point, 1.0F, 0.0F, 1.0F);
        Vector3f farRight = unproject(point, 1.0F, 0.0F, 0.0F);
        if (nearLeft == null || farLeft == null || nearRight == null || farRight == null) return null;
        Vector3f a = new Vector3f(farLeft).sub(nearLeft);
        Vector3f b = new Vector3f(farRight).sub(nearRight);
        Vector3f c = new Vector3f(a).cross(b);
        float denom = c.lengthSquared();
        // Near-parallel rays give no usable crossing; the negation also rejects NaN.
        if (!(denom > 1.0e-8F)) return null;
        Vector3f d = new Vector3f(nearRight).sub(nearLeft);
        // Standard closest-point parameter on line a for two skew lines, measured from nearLeft.
        float t = new Vector3f(d).cross(b).dot(c) / denom;
        // This mutates nearLeft and a, which are local copies from unproject.
        Vector3f leftPoint = nearLeft.add(a.mul(t));
        if (!Float.isFinite(leftPoint.x) || !Float.isFinite(leftPoint.y) || !Float.isFinite(leftPoint.z)) return null;
        return leftPoint;
    }

    /** Unproject a normalized device point; null when its w is not usable. */
    private static Vector3f unproject(Matrix4f point, float x, float y, float z) {
        Vector4f q = point.transform(new Vector4f(x, y, z, 1.0F));
        if (!Float.isFinite(q.w) || Math.abs(q.w) < 1.0e-8F) return null;
        return new Vector3f(q.x / q.w, q.y / q.w, q.z / q.w);
    }

    /** A square of two triangles at the mesh standoff in front of the eye. */
    public static List<Vector3f> fullWindow() {
        float e = MESH_NEAR;
        // At depth 0.08, a half-size of 0.64 spans a view angle of about 83 degrees each side of
        // centre, covering ordinary fields of view.
        float half = 0.64F;
        return fan(List.of(
                new Vector3f(-half, -half, -e),
                new Vector3f(half, -half, -e),
                new Vector3f(half, half, -e),
                new Vector3f(-half, half, -e)));
    }

    /**
     * A convex camera-space ring clipped against {@link #CAMERA_CUT} and triangulated. When any
     * remaining corner is nearer than {@link #CLOSE}, every corner is projected onto the mesh
     * standoff.
     */
    public static List<Vector3f> cover(List<Vector3f> ring) {
        // Fewer than three corners cannot enclose an area; the result is an empty mesh.
        if (ring == null || ring.size() < 3) return List.of();
        List<Vector3f> front = clipBehind(ring);
        if (front.size() < 3) return List.of();
        boolean reaches = false;
        for (Vector3f v : front) {
            // Camera space looks down -z, so z greater than -CLOSE means the corner is nearer than
            // CLOSE.
            if (v.z > -CLOSE) {
                reaches = true;
                break;
            }
        }
        List<Vector3f> out = new ArrayList<>(front.size());
        // All corners move together, since projecting only some would bend the window off its
        // plane.
        for (Vector3f v : front) out.add(reaches ? projectToNear(v) : new Vector3f(v));
        return fan(out);
    }

    /** Scale a corner along its ray so its depth lands on the mesh standoff. */
    private static Vector3f projectToNear(Vector3f v) {
        // A corner at or behind the eye has no ray to scale along; the clip keeps z <= CAMERA_CUT,
        // so this is only a guard.
        if (v.z >= -1.0e-5F) return new Vector3f(v);
        float scale = -MESH_NEAR / v.z;
        return new Vector3f(v.x * scale, v.y * scale, -MESH_NEAR);
    }

    /**
     * Sutherland-Hodgman against the camera-space plane {@code z = CAMERA_CUT}, keeping the part
     * of the ring at or beyond it. Emits boundary vertices and in-front vertices.
     */
    private static List<Vector3f> clipBehind(List<Vector3f> ring) {
        List<Vector3f> out = new ArrayList<>();
        Vector3f prev = ring.get(ring.size() - 1);
        // Starting from the last vertex closes the ring, so the edge from last to first is clipped
        // too.
        boolean prevIn = prev.z <= CAMERA_CUT;
        for (Vector3f curr : ring) {
            boolean currIn = curr.z <= CAMERA_CUT;
            // The crossing point is emitted before curr, which keeps the ring's winding order.
            if (currIn != prevIn) out.add(crossPlane(prev, curr, CAMERA_CUT));
            if (currIn) out.add(new Vector3f(curr));
            prev = curr;
            prevIn = currIn;
        }
        return out;
    }

    private static Vector3f crossPlane(Vector3f a, Vector3f b, float z) {
        float dz = b.z - a.z;
        // A flat edge has no crossing; t is clamped to stay on the segment.
        float t = Math.abs(dz) < 1.0e-6F ? 0.0F : (z - a.z) / dz;
        t = Math.max(0.0F, Math.min(1.0F, t));
        return new Vector3f(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    private static List<Vector3f> fan(List<Vector3f> ring) {
        // A fan from the first corner needs a convex ring: n corners give n - 2 triangles.
        if (ring.size() < 3) return List.of();
        List<Vector3f> out = new ArrayList<>((ring.size() - 2) * 3);
        Vector3f anchor = ring.get(0);
        for (int i = 1; i < ring.size() - 1; i++) {
            out.add(new Vector3f(anchor));
            out.add(new Vector3f(ring.get(i)));
            out.add(new Vector3f(ring.get(i + 1)));
        }
        return out;
    }
}

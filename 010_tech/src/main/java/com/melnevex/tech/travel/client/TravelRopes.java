/*
 * Samples light along a line and draws textured square tubes from it. light returns one packed
 * light value per segment, and tube draws exactly one segment per entry of that array, four quads
 * each, through quad and vertex. A caller therefore picks the segment count once, when sampling;
 * an empty array draws nothing.
 */
package com.melnevex.tech.travel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared rope drawing for the travel renderers.
 */
public final class TravelRopes {

    public static final Identifier ROPE = Identifier.fromNamespaceAndPath("melnevex_tech", "textures/entity/lift_rope.png");
    public static final Identifier CABLE = Identifier.fromNamespaceAndPath("melnevex_tech", "textures/entity/lift_cable.png");
    public static final Identifier HOSE = Identifier.fromNamespaceAndPath("melnevex_tech", "textures/entity/bell_hose.png");

    private TravelRopes() {
    }

    /**
     * Packed block and sky light, sampled at the middle of each of
     * {@code blocks} equal segments between {@code from} and {@code to}.
     */
    public static int[] light(Level level, Vec3 from, Vec3 to, int blocks) {
        // A negative count gives an empty array, so the loop below never runs.
        int[] out = new int[Math.max(0, blocks)];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < out.length; i++) {
            // Sampling at (i + 0.5) / n takes the middle of each segment: for n = 4 the fractions
            // are 0.125, 0.375, 0.625 and 0.875.
            Vec3 p = from.lerp(to, (i + 0.5) / out.length);
            at.set(p.x, p.y, p.z);
            out[i] = LightCoordsUtil.pack(
                level.getBrightness(LightLayer.BLOCK, at),
                level.getBrightness(LightLayer.SKY, at));
        }
        return out;
    }

    /**
     * A square tube from {@code a} to {@code b} with open ends, split into one
     * segment per entry of {@code light}. Each of the four faces has its own
     * outward normal.
     */
    public static void tube(PoseStack.Pose pose, VertexConsumer buffer, Vec3 a, Vec3 b, float half, int[] light) {
        // Leaving early on no samples or a near-zero length keeps the division in the scale below
        // from blowing up.
        int samples = light.length;
        if (samples == 0) {
            return;
        }
        Vec3 axis = b.subtract(a);
        double length = axis.length();
        if (length < 1.0e-6) {
            return;
        }
        Vec3 forward = axis.scale(1.0 / length);

        // A perpendicular in the horizontal plane; for a (near) vertical tube any horizontal axis will do.
        Vec3 across = Math.abs(forward.y) > 0.99
                ? new Vec3(1.0, 0.0, 0.0)
                : new Vec3(-forward.z, 0.0, forward.x).normalize();
        // For a vertical tube, forward (0, 1, 0) crossed with across (1, 0, 0) gives up (0, 0,
        // -1).
        Vec3 up = forward.cross(across).normalize();
        Vec3 side = across.scale(half);
        Vec3 top = up.scale(half);

        for (int i = 0; i < samples; i++) {
            Vec3 lo = a.add(axis.scale((double) i / samples));
            Vec3 hi = a.add(axis.scale((double) (i + 1) / samples));
            // v spans the segment's length in blocks, so a 10-block tube with 10 samples gets v =
            // 1 per segment.
            float v = (float) (length / samples);
            int lightCoord = light[i];
            // The four faces go round the tube in turn: +across, -up, -across, +up, each offset
            // pair being that face's two corner edges.
            quad(pose, buffer, lo, hi, side.add(top), side.subtract(top), v, lightCoord, across);
            quad(pose, buffer, lo, hi, side.subtract(top), side.scale(-1).subtract(top), v, lightCoord, up.scale(-1));
            quad(pose, buffer, lo, hi, side.scale(-1).subtract(top), side.scale(-1).add(top), v, lightCoord, across.scale(-1));
            quad(pose, buffer, lo, hi, side.scale(-1).add(top), side.add(top), v, lightCoord, up);
        }
    }

    /**
     * u runs 0 to 1 across the face, and v runs from length at p0 down to 0 at p1.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer buffer, Vec3 p0, Vec3 p1, Vec3 c0, Vec3 c1,
                             float length, int light, Vec3 normal) {
        Vector3f n = new Vector3f((float) normal.x, (float) normal.y, (float) normal.z);
        vertex(pose, buffer, p0.add(c0), 0, length, light, n);
        vertex(pose, buffer, p0.add(c1), 1, length, light, n);
        vertex(pose, buffer, p1.add(c1), 1, 0, light, n);
        vertex(pose, buffer, p1.add(c0), 0, 0, light, n);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, Vec3 at, float u,
                               float v, int light, Vector3f normal) {
        // Vertices are opaque white, so the texture and light alone set the colour.
        buffer.addVertex(pose, (float) at.x, (float) at.y, (float) at.z)
            .setColor(255, 255, 255, 255).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
            .setNormal(pose, normal.x, normal.y, normal.z);
    }
}

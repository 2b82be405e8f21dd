package com.melnevex.magic.cast;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** The small particle marks a cast leaves: beams, rings and the coloured dust stamp. */
public final class CastVisuals {

    /** Particles per block along a beam. */
    private static final double BEAM_STEP = 0.4;

    /** Dust in the glyph's colour (the alpha byte is ignored). */
    public static ParticleOptions dust(int argb) {
        // The mask drops the top byte, so any alpha value gives the same dust.
        return new DustParticleOptions(argb & 0xFFFFFF, 1.0f);
    }

    /** A line of dust from {@code from} to {@code to}; with several colours, they take turns. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, int... rgb) {
        // With no colours nothing is drawn, which also keeps the modulo below from dividing by
        // zero.
        if (rgb.length == 0) return;
        Vec3 span = to.subtract(from);
        // BEAM_STEP is the spacing in blocks. A 2-block beam gives ceil(2 / 0.4) = 5 steps, which
        // is 6 particles including both ends. A zero-length beam still gets n = 1, so the division
        // below stays valid.
        int n = Math.max(1, (int) Math.ceil(span.length() / BEAM_STEP));
        for (int i = 0; i <= n; i++) {
            Vec3 at = from.add(span.scale(i / (double) n));
            level.sendParticles(dust(rgb[i % rgb.length]), at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /** A flat ring of dust of the given radius around a point. */
    public static void ring(ServerLevel level, Vec3 point, double radius, int rgb) {
        // About two particles per block of circumference.
        int n = Math.max(8, (int) Math.round(2 * Math.PI * radius * 2));
        // A radius of 3 gives round(2π·3·2) = 38 particles. Any radius under about 0.64 falls back
        // to the minimum of 8.
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            // The ring is drawn 0.1 above the point, so it does not sit inside the floor surface.
            level.sendParticles(dust(rgb), point.x + Math.cos(a) * radius, point.y + 0.1,
                    point.z + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    private CastVisuals() {}
}

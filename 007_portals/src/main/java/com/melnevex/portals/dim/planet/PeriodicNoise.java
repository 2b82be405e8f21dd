/*
 * Turns lattice coordinates into smooth pseudo-random values: each corner of the cell around a
 * point gets a gradient picked by hashing its wrapped lattice index with the mixed seed, and the
 * corner dot products are blended with a quintic fade. Wrapping the corner indices with floorMod
 * is what makes the field repeat every period cells. PeriodicField sums several of these at
 * different periods, and Drainage uses hash directly for its per-cell jitter.
 */
package com.melnevex.portals.dim.planet;

/**
 * Gradient noise whose lattice wraps at a given period, so it is continuous
 * across the tile.
 */
public final class PeriodicNoise {

    /**
     * Sixteen unit vectors evenly spaced around the circle, 22.5 degrees apart, filled in by the
     * static block below.
     */
    private static final double[] GRAD_X = new double[16];
    private static final double[] GRAD_Z = new double[16];

    private static final int[][] GRAD_3 = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}
    };

    static {
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI * 2.0 / 16;
            GRAD_X[i] = Math.cos(a);
            GRAD_Z[i] = Math.sin(a);
        }
    }

    private final long seed;

    public PeriodicNoise(long seed) {
        // The seed is mixed once here, so nearby seeds still give unrelated lattices.
        this.seed = mix(seed ^ 0x5DEECE66DL);
    }

    /**
     * 2-D gradient noise wrapping every {@code periodU} by {@code periodV}
     * lattice cells, quintic-faded and scaled to roughly -1..1.
     */
    public double sample(double u, double v, int periodU, int periodV) {
        int iu = floor(u);
        int iv = floor(v);
        double fu = u - iu;
        double fv = v - iv;

        // With periodU 4 and u 3.5, iu is 3, u0 is 3 and u1 wraps to 0, so the right edge hashes
        // the same corner as the left edge of the tile.
        int u0 = Math.floorMod(iu, periodU);
        int u1 = Math.floorMod(iu + 1, periodU);
        int v0 = Math.floorMod(iv, periodV);
        int v1 = Math.floorMod(iv + 1, periodV);

        double n00 = grad2(hash(u0, v0, 0), fu, fv);
        double n10 = grad2(hash(u1, v0, 0), fu - 1, fv);
        double n01 = grad2(hash(u0, v1, 0), fu, fv - 1);
        double n11 = grad2(hash(u1, v1, 0), fu - 1, fv - 1);

        double su = fade(fu);
        double sv = fade(fv);
        return lerp(sv, lerp(su, n00, n10), lerp(su, n01, n11)) * SCALE_2D;
    }

    /**
     * 3-D gradient noise: {@code u} and {@code w} wrap at their periods,
     * {@code v} does not.
     */
    public double sample3(double u, double v, double w, int periodU, int periodW) {
        int iu = floor(u);
        int iv = floor(v);
        int iw = floor(w);
        double fu = u - iu;
        double fv = v - iv;
        double fw = w - iw;

        int u0 = Math.floorMod(iu, periodU);
        int u1 = Math.floorMod(iu + 1, periodU);
        int w0 = Math.floorMod(iw, periodW);
        int w1 = Math.floorMod(iw + 1, periodW);
        // The vertical axis is left unwrapped: v0 and v1 are the raw lattice rows.
        int v0 = iv;
        int v1 = iv + 1;

        double n000 = grad3(hash3(u0, v0, w0), fu, fv, fw);
        double n100 = grad3(hash3(u1, v0, w0), fu - 1, fv, fw);
        double n010 = grad3(hash3(u0, v1, w0), fu, fv - 1, fw);
        double n110 = grad3(hash3(u1, v1, w0), fu - 1, fv - 1, fw);
        double n001 = grad3(hash3(u0, v0, w1), fu, fv, fw - 1);
        double n101 = grad3(hash3(u1, v0, w1), fu - 1, fv, fw - 1);
        double n011 = grad3(hash3(u0, v1, w1), fu, fv - 1, fw - 1);
        double n111 = grad3(hash3(u1, v1, w1), fu - 1, fv - 1, fw - 1);

        double su = fade(fu);
        double sv = fade(fv);
        double sw = fade(fw);
        double x00 = lerp(su, n000, n100);
        double x10 = lerp(su, n010, n110);
        double x01 = lerp(su, n001, n101);
        double x11 = lerp(su, n011, n111);
        return lerp(sw, lerp(sv, x00, x10), lerp(sv, x01, x11)) * SCALE_3D;
    }

    public long hash(int i, int j, int salt) {
        // Pure in its arguments and the seed, so the same cell always gets the same 64 bits;
        // Drainage reads bits 0 to 15 and 16 to 31 of it as two separate jitters.
        return mix(seed + i * 0x9E3779B97F4A7C15L + j * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L);
    }

    private long hash3(int u, int v, int w) {
        return mix(seed + u * 0x9E3779B97F4A7C15L + v * 0xD6E8FEB86659FD93L + w * 0xC2B2AE3D27D4EB4FL);
    }

    private static double grad2(long hash, double x, double z) {
        // The top four bits choose one of the sixteen gradients.
        int i = (int) (hash >>> 60);
        return GRAD_X[i] * x + GRAD_Z[i] * z;
    }

    private static double grad3(long hash, double x, double y, double z) {
        // hash >>> 32 is never negative, so the index lands in 0 to 11.
        int[] g = GRAD_3[Math.floorMod(hash >>> 32, 12)];
        return g[0] * x + g[1] * y + g[2] * z;
    }

    static long mix(long z) { // splitmix64 finaliser
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static int floor(double v) {
        // The cast truncates toward zero, so negatives need one step down: -0.5 gives 0, then -1.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    private static double fade(double t) {
        // Quintic fade: 0 at 0, 1 at 1, 0.5 at 0.5, with flat first and second derivatives at the
        // ends, so cells join without creases.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    // Scale factors bringing the interpolated gradients to roughly -1..1.
    private static final double SCALE_2D = 1.41;
    private static final double SCALE_3D = 1.10;
}

package com.melnevex.environment.weather.model;

/**
 * Deterministic randomness for the weather model: hashing of seeds and indices, a smooth value
 * noise, and a small stream of uniform numbers. Everything is a pure function of its inputs, so
 * the server and every client rebuild the same weather from the same seed.
 */
public final class Seeded {

    private Seeded() {
    }

    /** The SplitMix64 finaliser: scrambles every bit of the input into every bit of the output. */
    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Hash of a seed and one index. */
    public static long hash(long seed, long a) {
        // The +1 makes index 0 move the seed too, so hash(seed, 0) is not just mix(seed).
        return mix(seed + 0x9E3779B97F4A7C15L * (a + 1));
    }

    /** Hash of a seed and two indices. */
    public static long hash(long seed, long a, long b) {
        // Chained rather than summed, so the two indices are not interchangeable.
        return mix(hash(seed, a) + 0x9E3779B97F4A7C15L * (b + 1));
    }

    /** The top 53 bits of a hash as a double in [0, 1). */
    public static double unit(long hash) {
        // 53 bits fill a double's mantissa exactly; the largest result is (2^53 - 1) / 2^53, below
        // 1.
        return (hash >>> 11) * 0x1.0p-53;
    }

    /** Smooth value noise in [0, 1]: seeded lattice values, blended with a smoothstep. */
    public static double noise(long seed, double x, double y) {
        double fx = Math.floor(x);
        double fy = Math.floor(y);
        // Floor before the cast, so negative coordinates take the lower lattice point: -0.5 goes
        // to -1, not 0.
        long ix = (long) fx;
        long iy = (long) fy;
        double tx = x - fx;
        double ty = y - fy;
        // Quintic fade keeps the noise smooth across lattice lines.
        double sx = tx * tx * tx * (tx * (tx * 6 - 15) + 10);
        // At t = 0.5 the fade is 0.5; its slope is zero at 0 and 1.
        double sy = ty * ty * ty * (ty * (ty * 6 - 15) + 10);
        double a = unit(hash(seed, ix, iy));
        double b = unit(hash(seed, ix + 1, iy));
        double c = unit(hash(seed, ix, iy + 1));
        double d = unit(hash(seed, ix + 1, iy + 1));
        double top = a + (b - a) * sx;
        double bottom = c + (d - c) * sx;
        // A blend of four values in [0, 1) with weights in [0, 1], so the result stays in [0, 1].
        return top + (bottom - top) * sy;
    }

    /** A stream of uniform numbers from one seed; the order of calls is part of its contract. */
    public static final class Stream {
        private long state;

        public Stream(long seed) {
            this.state = seed;
        }

        /** Next uniform number in [0, 1). */
        public double next() {
            // A fixed step per call: two streams from the same seed give the same sequence, call
            // for call.
            state += 0x9E3779B97F4A7C15L;
            return unit(mix(state));
        }

        /** Next uniform number in [a, b). */
        public double range(double a, double b) {
            return a + (b - a) * next();
        }
    }
}

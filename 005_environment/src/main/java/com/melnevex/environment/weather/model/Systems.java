/*
 * Builds a fixed, seed-determined roster of pressure-system slots and works out, from the clock
 * alone, which low, high or wave each slot holds at that moment. The constructor sizes the roster
 * from the world width and adds slots for each hemisphere. Both at and version rebuild every
 * slot's incarnation through generation and make, so no state is kept between calls. A slot's
 * phase comes from the seed and its index, and each incarnation comes from the seed, the index and
 * the generation, so equal seeds and clocks give equal systems.
 */
package com.melnevex.environment.weather.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue of pressure systems: a fixed set of slots per seed, each slot's current
 * incarnation a pure function of the clock. A slot is reborn each period whether or not anyone
 * asked about it.
 * <p>
 * With belts, systems start on rows chosen per kind and drift along x; otherwise they start
 * anywhere and move along the prevailing heading. Slots split north and south.
 */
public final class Systems {

    /** Maximum simultaneous systems. */
    public static final int MAX = 24;

    /**
     * World size at which a low's base radius is 500 blocks.
     */
    public static final double REFERENCE_WIDTH = 8192;

    public static final int LOW_PERIOD = 200_000;
    public static final int HIGH_PERIOD = 260_000;
    public static final int WAVE_PERIOD = 60_000;

    private final long seed;
    private final Winds winds;
    private final double warmth;
    private final List<Slot> slots = new ArrayList<>();

    public Systems(long seed, Winds winds, double warmth) {
        this.seed = seed;
        this.winds = winds;
        this.warmth = Math.clamp(warmth, 0, 1);
        // Slot counts scale with width over the base radius. At width and depth 8192 the radius is
        // 500, giving floor(8192/1350)=6 lows, floor(8192/2450)=3 highs and, with belts,
        // floor(8192/1200)=6 waves clamped to 3, which is 24 slots across both hemispheres.
        double r = lowRadius(winds.width(), winds.depth());
        int lows = Math.clamp((int) Math.floor(winds.width() / (2.7 * r)), 1, 6);
        int highs = Math.clamp((int) Math.floor(winds.width() / (4.8999999999999995 * r)), 1, 3);
        int waves = winds.belts() ? Math.clamp((int) Math.floor(winds.width() / (2.4 * r)), 1, 3) : 0;
        // Slot indices follow this loop order, north first. Reordering it reassigns every slot's
        // hashed phase and incarnation.
        for (boolean north : new boolean[] {true, false}) {
            for (int i = 0; i < lows; i++) {
                add(SystemKind.LOW, north, LOW_PERIOD);
            }
            for (int i = 0; i < highs; i++) {
                add(SystemKind.HIGH, north, HIGH_PERIOD);
            }
            for (int i = 0; i < waves; i++) {
                add(SystemKind.WAVE, north, WAVE_PERIOD);
            }
        }
    }

    private void add(SystemKind kind, boolean north, int period) {
        int index = slots.size();
        // The phase shifts when each slot's cycles begin, so slots of one kind are not all reborn
        // on the same tick.
        long phase = (long) Math.floor(Seeded.unit(Seeded.hash(seed, 200, index)) * period);
        slots.add(new Slot(index, kind, north, period, phase));
    }

    /**
     * Base system radius for a world size, clamped to a plausible synoptic scale.
     */
    public static double lowRadius(int width, int depth) {
        // Scales with the smaller side: 8192 gives 500, while 1024 gives 62.5 and is clamped up to
        // 100.
        return Math.clamp(500 * Math.min(width, depth) / REFERENCE_WIDTH, 100, 700);
    }

    public int slots() {
        return slots.size();
    }

    /**
     * The systems alive at a clock, terrain ignored.
     */
    public List<WeatherSystem> at(long clock) {
        List<WeatherSystem> out = new ArrayList<>(slots.size());
        for (Slot slot : slots) {
            WeatherSystem system = make(slot, generation(slot, clock));
            if (system.alive(clock)) {
                out.add(system);
            }
        }
        return out;
    }

    /**
     * Hash over each slot's generation and liveness, so it changes exactly when a system is
     * replaced, born or dies.
     */
    public long version(long clock) {
        long v = 17;
        for (Slot slot : slots) {
            long gen = generation(slot, clock);
            boolean alive = make(slot, gen).alive(clock);
            // Doubling gen and adding the alive bit keeps a birth or death within one generation
            // distinct from a change of generation.
            v = Seeded.mix(v * 31 + gen * 2 + (alive ? 1 : 0));
        }
        return v;
    }

    private static long generation(Slot slot, long clock) {
        // floorDiv keeps generations stepping evenly for negative clocks. With period 200000 and
        // phase 50000, clock 160000 falls in generation 1, whose cycle starts at 150000.
        return Math.floorDiv(clock + slot.phase, slot.period);
    }

    private WeatherSystem make(Slot slot, long gen) {
        // Every value below is drawn from this one stream in a fixed order, so adding, removing or
        // reordering a draw changes all the later values of every incarnation.
        Seeded.Stream rand = new Seeded.Stream(Seeded.hash(seed, 300 + slot.index, gen));
        long cycleStart = gen * slot.period - slot.phase;
        int life = switch (slot.kind) {
            case LOW -> (int) (slot.period * rand.range(0.6, 0.95));
            case HIGH -> (int) (slot.period * rand.range(0.6, 0.9));
            case WAVE -> (int) rand.range(12_000, 24_000);
        };
        // Birth is offset into the cycle by a fraction of the slack, period minus life, so a
        // longer life leaves less room to start late.
        long birth = cycleStart + (long) ((slot.period - life) * rand.next());
        double base = lowRadius(winds.width(), winds.depth());
        // Storm-track frame: longitude plays along-track, latitude lateral
        double x0 = rand.next() * winds.width();
        double z0;
        double vx;
        double vz = 0;
        double dz = 0;
        float warm;
        if (winds.belts()) {
            double f0;
            double drift;
            double speed;
            switch (slot.kind) {
                case LOW -> {
                    f0 = rand.range(0.58, 0.7);
                    drift = rand.range(0.05, 0.12);
                    speed = rand.range(0.3, 0.4);
                    warm = (float) rand.range(0.3, 0.8);
                }
                case HIGH -> {
                    f0 = rand.range(0.28, 0.4);
                    drift = rand.range(-0.03, 0.03);
                    speed = rand.range(0.08, 0.15);
                    warm = (float) rand.range(0.5, 0.9);
                }
                default -> {
                    f0 = rand.range(0.1, 0.26);
                    drift = rand.range(-0.02, 0.02);
                    // The negative speed sends waves toward negative x, against the lows and
                    // highs.
                    speed = -rand.range(0.2, 0.3);
                    warm = 1;
                }
            }
            z0 = winds.row(f0, slot.north);
            // Drift is mirrored between the hemispheres and scaled to half the world depth.
            dz = (slot.north ? -drift : drift) * winds.depth() / 2;
            // Speeds are divided by Winds.TICKS_PER_SECOND to give a step per tick.
            vx = speed / Winds.TICKS_PER_SECOND;
        } else {
            z0 = rand.next() * winds.depth();
            double speed = switch (slot.kind) {
                case LOW -> rand.range(0.25, 0.35);
                case HIGH -> rand.range(0.08, 0.15);
                case WAVE -> rand.range(0.2, 0.3);
            };
            double heading = winds.heading();
            vx = speed * Math.cos(heading) / Winds.TICKS_PER_SECOND;
            vz = speed * Math.sin(heading) / Winds.TICKS_PER_SECOND;
            warm = (float) (warmth * rand.range(0.8, 1.1));
        }
        float depth;
        float radius;
        float frontal;
        switch (slot.kind) {
            case LOW -> {
                double u = rand.next();
                // u is drawn before the branch test whichever way it goes. A second draw below
                // 0.125, one in eight, gives a deep low of -0.045 to -0.05; otherwise depth runs
                // from -0.01 to -0.04, weighted toward shallow by the power 1.5.
                depth = (float) (rand.next() < 0.125 ? -rand.range(0.045, 0.05) : -(0.01 + 0.03 * Math.pow(u, 1.5)));
                radius = (float) (base * rand.range(0.8, 1.25));
                frontal = (float) rand.range(0.6, 1);
            }
            case HIGH -> {
                depth = (float) (0.01 + 0.015 * rand.next());
                radius = (float) (1.4 * base * rand.range(0.9, 1.2));
                // Highs carry no frontal weather.
                frontal = 0;
            }
            default -> {
                depth = (float) -(0.002 + 0.001 * rand.next());
                radius = (float) (0.6 * base * rand.range(0.9, 1.2));
                frontal = (float) rand.range(0.5, 1);
            }
        }
        return new WeatherSystem(slot.index, slot.kind, slot.north, x0, vx, z0, vz, dz, birth, life,
                depth, radius, frontal, Math.clamp(warm, 0.0F, 1.0F));
    }

    private record Slot(int index, SystemKind kind, boolean north, int period, long phase) {
    }
}

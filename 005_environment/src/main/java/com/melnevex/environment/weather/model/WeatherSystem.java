package com.melnevex.environment.weather.model;

/**
 * A large formation drifting at a fixed velocity, with a strength that rises
 * and decays over its life.
 */
public record WeatherSystem(
        int slot,
        SystemKind kind,
        boolean north,
        double x0,
        double vx,
        double z0,
        double vz,
        double dz,
        long birth,
        int life,
        float depth,
        float radius,
        float frontal,
        float warmth) {
    public boolean alive(long clock) {
        long age = clock - birth;
        // A clock before birth, or life 0 or below, is never alive.
        return age >= 0 && age < life;
    }

    /** Life runs 0 at birth to 1 at decay. */
    public double progress(long clock) {
        // With life 0 the division gives infinity or NaN; the clamp keeps progress at 0 or 1 for
        // infinity.
        return Math.clamp((clock - birth) / (double) life, 0.0, 1.0);
    }

    /** Maturity curve: smooth onset and decay, shaped per kind. */
    public double strength(long clock) {
        if (!alive(clock)) {
            return 0.0;
        }
        double p = progress(clock);
        return switch (kind) {
            case LOW -> Periodic.smoothstep(0.0, 0.3, p) * (1.0 - Periodic.smoothstep(0.6, 1.0, p));
            case HIGH -> Periodic.smoothstep(0.0, 0.2, p) * (1.0 - Periodic.smoothstep(0.8, 1.0, p));
            case WAVE -> Periodic.smoothstep(0.0, 0.25, p) * (1.0 - Periodic.smoothstep(0.75, 1.0, p));
        };
    }

    /** Position east to west, a pure function of the shared drift. */
    public double x(double drift, int width) {
        // Depends only on drift, so x moves only as drift advances with speed, not with the clock.
        return Periodic.wrap(x0 + vx * drift, width);
    }

    /** Position north to south, which an S curve of its own life adds onto. */
    public double z(long clock, double drift, int depth) {
        // The z offset grows from 0 at birth to the full dz at end of life along a smoothstep.
        return Periodic.wrap(z0 + vz * drift + dz * Periodic.smoothstep(0.0, 1.0, progress(clock)),
                depth);
    }

    /** Writes its drift heading into {@code out} as a unit [x, z] vector. */
    public void heading(double[] out) {
        double speed = Math.hypot(vx, vz);
        // A stationary system gets the +x heading, so its fronts still have a direction.
        if (speed < 1e-9) {
            out[0] = 1.0;
            out[1] = 0.0;
        } else {
            out[0] = vx / speed;
            out[1] = vz / speed;
        }
    }

    /** Toward the equator with belts; otherwise the heading turned a quarter. */
    public void equatorward(boolean belts, double[] heading, double[] out) {
        // With belts the equator lies at depth/2, so north systems point +z and south ones -z.
        if (belts) {
            out[0] = 0.0;
            out[1] = north ? 1.0 : -1.0;
        } else {
            out[0] = -heading[1];
            out[1] = heading[0];
        }
    }
}

package com.melnevex.core.environment;

import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * What a kind of creature can live in: what it breathes, the pressures it survives, the narrower
 * pressure band it is comfortable in, and the temperatures it survives.
 *
 * @param breathes     what it breathes
 * @param pressureAtm  the pressures it survives (atm)
 * @param comfortAtm   the pressures it is at ease in (atm)
 * @param temperatureC the temperatures it survives (°C)
 */
public record Tolerance(Breathes breathes, Range pressureAtm, Range comfortAtm, Range temperatureC) {

    /** What a creature breathes. */
    public enum Breathes { AIR, WATER, BOTH }

    /** A closed range of values. */
    public record Range(double min, double max) {
        public boolean contains(double value) {
            // Both ends are inclusive, and NaN is never contained.
            return value >= min && value <= max;
        }
    }

    /** An ordinary land animal or monster: surface air, from cold winters to hot deserts. */
    public static final Tolerance LAND = new Tolerance(Breathes.AIR,
            new Range(0.3, 4.0), new Range(0.6, 1.6), new Range(-20.0, 45.0));

    /**
     * The tolerance of a kind of creature: {@link #LAND} for land creatures, monsters and ambient
     * mobs; {@code null} (no ruling) for water life and the rest.
     */
    public static @Nullable Tolerance of(EntityType<?> type) {
        // Only the mob category decides. Water creatures, misc and every other category get null,
        // which callers must treat as no ruling.
        return switch (type.getCategory()) {
            case CREATURE, MONSTER, AMBIENT -> LAND;
            default -> null;
        };
    }
}

package com.melnevex.core.environment;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The physical facts of the world at a column: ground and water levels, air, water and rock
 * temperatures, salt, humidity and wind. A live implementation may be installed; where none is,
 * or it has no answer, {@link #DEFAULT} stands in.
 */
public interface PlanetFacts {
    /** The planet a level represents: its width and depth in blocks and whether it has belts. */
    record Planet(int width, int depth, boolean belts) {
        public Planet {
            if (width < 1 || depth < 1) {
                // Both sides must be at least one block; a zero or negative width or depth is
                // rejected when the record is built.
                throw new IllegalArgumentException("a planet is at least one block across: " + width + " x " + depth);
            }
        }
    }

    /** The physical facts of one column of the world. */
    interface Column {
        /** The column's sea level. */
        default int seaLevel() { return Physics.SEA_LEVEL_Y; }

        /** The top of the ground. */
        int groundY();

        /** The top of the water standing over the column. */
        int waterLevel();

        /** The air temperature (°C) at {@code y}. */
        double airTemperatureC(int y);

        /** The water temperature (°C) at {@code y} under a water surface at {@code waterLevel}. */
        double waterTemperatureC(int y, int waterLevel, boolean salt);

        /** The rock temperature (°C) at {@code y}. */
        double rockTemperatureC(int y);

        /** Whether the water at {@code y} is salt. */
        boolean salt(int y);

        /** The column's air humidity. */
        default double humidity() { return 0.0; }

        /** Whether salt water stands more than one block above the ground. */
        default boolean sea() { return waterLevel() > groundY() + 1 && salt(waterLevel()); }

        /** The air temperature (°C) just above the ground, or at the water surface where that is
         *  higher. */
        default double surfaceAirC() { return airTemperatureC(Math.max(groundY() + 1, waterLevel())); }

        /** The temperature (°C) of the top block of sea water. */
        default double seaSurfaceC() { return waterTemperatureC(seaLevel() - 1, seaLevel(), true); }

        /** The wind's east and south components; {@code NaN} where unknown. */
        default double windEast() { return Double.NaN; }

        default double windSouth() { return Double.NaN; }

        /** How much the column faces into the wind. */
        default double windward() { return 0.0; }
    }

    /** The fallback used where no live implementation answers. */
    PlanetFacts DEFAULT = new DefaultPlanetFacts();

    /** The installed implementation, if any. */
    static Optional<PlanetFacts> installed() {
        // Empty until install has been called; the holder starts out with no value.
        return Optional.ofNullable(Holder.INSTALLED.get());
    }

    /** The column at ({@code blockX}, {@code blockZ}) from the installed implementation, or from
     *  {@link #DEFAULT} where none is installed or it answers {@code null}. */
    static Column of(Level level, int blockX, int blockZ) {
        PlanetFacts live = Holder.INSTALLED.get();
        // The live implementation is asked first; a null answer falls through to the default for
        // that same column.
        Column answered = live == null ? null : live.column(level, blockX, blockZ);
        // Never returns null as long as the default itself always answers.
        return answered != null ? answered : DEFAULT.column(level, blockX, blockZ);
    }

    /** The planet the level represents, or {@code null} where nothing is installed or the
     *  installed implementation does not know. */
    static @Nullable Planet planetOf(Level level) {
        PlanetFacts live = Holder.INSTALLED.get();
        return live == null ? null : live.planet(level);
    }

    /** Installs the live implementation. */
    static void install(PlanetFacts facts) {
        // Each call replaces any earlier implementation; the atomic reference makes the newest
        // value visible to every thread.
        Holder.INSTALLED.set(facts);
    }

    /** The column at ({@code blockX}, {@code blockZ}), or {@code null} where unknown. */
    @Nullable Column column(Level level, int blockX, int blockZ);

    /** The planet the level represents, or {@code null} where unknown. */
    default @Nullable Planet planet(Level level) { return null; }

    /** Holds the installed implementation. */
    final class Holder {
        /**
         * The reference is kept in a nested holder class because interface fields are always
         * public; this keeps it private.
         */
        private static final AtomicReference<PlanetFacts> INSTALLED = new AtomicReference<>();

        private Holder() {}
    }
}

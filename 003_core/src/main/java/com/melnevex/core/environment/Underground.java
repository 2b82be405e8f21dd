package com.melnevex.core.environment;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * What lies below the ground: gas pockets, coal gas and aquifers. Where no implementation is
 * installed, {@link #NONE} answers.
 */
public interface Underground {
    /** The gases a pocket can hold. */
    enum Gas { FIREDAMP, BLACKDAMP }

    /** A gas pocket: its gas, its centre and radii, its mix, its overpressure and its volume. */
    record Pocket(Gas gas, int x, int y, int z, int radiusX, int radiusY, int radiusZ, GasMix mix,
                  double overpressureKpa, int volume) {}

    /** One column's aquifer: its top and bottom, the span the water fills and its pressure head. */
    record Aquifer(int top, int bottom, int waterTop, int waterBottom, int headY) {
        /** Whether the water occupies {@code y}. */
        public boolean water(int y) {
            // Both ends are inclusive; when waterBottom is above waterTop, no y holds water.
            return y <= waterTop && y >= waterBottom;
        }

        /** Whether the head stands above the ground top (an artesian column). */
        public boolean artesian(int groundY) {
            // Strictly above: a head exactly level with the ground top does not count as artesian.
            return headY > groundY;
        }

        /** The pressure (atm) at {@code y}: the air pressure at the head plus the fresh-water
         *  column from the head down to {@code y}. */
        public double pressureAtm(int y) {
            // The surface pressure is the air pressure at the head's height above sea level, and
            // fresh water is added only for points below the head; points above the head read the
            // air pressure alone.
            return Physics.waterPressureAtm(Physics.airPressureAtm(headY - Physics.SEA_LEVEL_Y),
                    Math.max(0, headY - y), false);
        }
    }

    /** Nothing underground: no pockets, no coal gas, no aquifers. */
    Underground NONE = new Underground() {
        @Override
        public @Nullable Pocket pocket(Level level, int blockX, int blockY, int blockZ) {
            return null;
        }

        @Override
        public List<Pocket> pockets(Level level, int chunkX, int chunkZ) {
            return List.of();
        }

        @Override
        public double coalGas(Level level, int blockX, int blockY, int blockZ) {
            return 0.0;
        }

        @Override
        public @Nullable Aquifer aquifer(Level level, int blockX, int blockZ) {
            return null;
        }
    };

    /** The gas pocket at the given block, or {@code null} where there is none. */
    @Nullable Pocket pocket(Level level, int blockX, int blockY, int blockZ);

    /** Every gas pocket inside one chunk. */
    List<Pocket> pockets(Level level, int chunkX, int chunkZ);

    /** The coal gas given off at the given block. */
    double coalGas(Level level, int blockX, int blockY, int blockZ);

    /** The aquifer under the column, or {@code null} where there is none. */
    @Nullable Aquifer aquifer(Level level, int blockX, int blockZ);

    /** The installed implementation, if any; otherwise the installed {@link PlanetFacts} when it is
     *  itself an {@code Underground}. */
    static Optional<Underground> installed() {
        Underground direct = Holder.INSTALLED.get();
        // A directly installed Underground takes priority over a PlanetFacts that also implements
        // it.
        if (direct != null) return Optional.of(direct);
        return PlanetFacts.installed()
                .filter(live -> live instanceof Underground)
                .map(live -> (Underground) live);
    }

    /** The installed implementation, or {@link #NONE} where none stands. */
    static Underground of(Level level) {
        return installed().orElse(NONE);
    }

    /** Installs the live implementation. */
    static void install(Underground underground) {
        Holder.INSTALLED.set(underground);
    }

    /** Holds the installed implementation. */
    final class Holder {
        private static final AtomicReference<Underground> INSTALLED = new AtomicReference<>();

        private Holder() {}
    }
}

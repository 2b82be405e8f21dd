package com.melnevex.core.environment;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A pluggable source of local weather. At most one is installed at a time.
 */
public interface LocalWeather {

    /**
     * What the weather is doing at a column.
     *
     * @param windX          the wind direction on the X axis
     * @param windZ          the wind direction on the Z axis
     * @param pressureFactor ambient pressure as a fraction of standard
     * @param tendency       the recent pressure trend
     */
    record Conditions(float precipitation, float thunder, float wind, float windX, float windZ, float cloud,
                      double pressureFactor, double tendency) {

        /** A still, dry, clear sky at standard pressure. */
        public static final Conditions FAIR = new Conditions(0, 0, 0, 1, 0, 0, 1.0, 0.0);

        /** The precipitation above which the weather counts as wet. */
        public static final float WET = 0.2F;

        /** Whether precipitation is above {@link #WET}. */
        public boolean wet() {
            // Strictly above: exactly 0.2 counts as dry.
            return precipitation > WET;
        }

    }
    /** Game ticks over which {@link Conditions#tendency} is measured. */
    int TENDENCY_TICKS = 3000;

    /** The weather at a column, or {@code null} when this source has no answer for it. */
    @Nullable Conditions at(Level level, double x, double z);

    /**
     * The weather at {@code (x, z)} for {@code level}, or {@code null} when no source is installed or
     * it has no answer. The installed source is looked up on every call.
     */
    static @Nullable Conditions of(Level level, double x, double z) {
        LocalWeather weather = Holder.INSTALLED.get();
        // The reference is read once, so a concurrent install cannot make this call see null after
        // the check.
        return weather == null ? null : weather.at(level, x, z);
    }

    /** The weather at the centre of {@code pos}. */
    static @Nullable Conditions of(Level level, BlockPos pos) {
        return of(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** The installed source, if any. */
    static Optional<LocalWeather> installed() {
        return Optional.ofNullable(Holder.INSTALLED.get());
    }

    /** Installs the weather source, replacing any previous one. */
    static void install(LocalWeather weather) {
        // Passing null uninstalls the source, after which of() returns null.
        Holder.INSTALLED.set(weather);
    }

    final class Holder {
        private static final AtomicReference<LocalWeather> INSTALLED = new AtomicReference<>();

        private Holder() {
        }
    }

}

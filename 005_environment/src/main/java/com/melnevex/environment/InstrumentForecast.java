package com.melnevex.environment;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.WeatherInstruments;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * What the sky says for the next little while.
 */
public final class InstrumentForecast {
    /** In ticks: an in-game hour, how far ahead to look, and the sampling
     *  step along the way. */
    public static final int HOUR = 1000, LOOK = 3000, STEP = 125;
    /** The conventional high and low: a rising glass reaches toward 1020, a
     *  falling one sinks past 1000. */
    public static final double LOW_HPA = 1000, HIGH_HPA = 1020;

    /**
     * Static helpers only.
     */
    private InstrumentForecast() {
    }

    /** What is coming, whatever the day is doing now. */
    public enum Outlook {
        /** The first seven call for shelter; the last three do not. */
        STORM_HERE(true), RAIN_EASING(true), RAIN_CONTINUING(true), THUNDER_SOON(true),
        RAIN_SOON(true), RAIN_LATER(true),
        UNSETTLED(true), CHANGEABLE(false), FAIR(false), DRY(false);

        private final boolean wet;

        Outlook(boolean wet) {
            this.wet = wet;
        }

        /** Whether shelter would be worth anything right now. */
        public boolean wet() {
            return wet;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The translation key, corrected by local precipitation: coming
         *  rain where it falls as snow is snow coming. */
        public String key(Biome.Precipitation falls) {
            // Only wet outlooks get the snow variant. STORM_HERE and THUNDER_SOON keep their own
            // key even where snow falls.
            boolean snow = falls == Biome.Precipitation.SNOW
                    && this != STORM_HERE && this != THUNDER_SOON && wet;
            return snow ? id() + ".snow" : id();
        }
    }

    /** How far to the next rainfall, to thunder, to dry ground. */
    public record Ahead(int rain, int thunder, int dry) {
        /**
         * Stands for "not seen within the look-ahead", so any real tick count compares below it.
         */
        public static final int NEVER = Integer.MAX_VALUE;
        public static final Ahead NOTHING = new Ahead(NEVER, NEVER, NEVER);
    }

    /** The sky at a point, or null where there is none to read. */
    @FunctionalInterface
    public interface Sampler {
        LocalWeather.@Nullable Conditions at(double x, double z);
    }

    /**
     * Sample the sky behind a point along the direction the weather comes
     * from, stopping at the first point with nothing to read.
     */
    public static Ahead look(Sampler sampler, double x, double z, double vx, double vz) {
        // With no drift there is no upwind to look along, so nothing is forecast.
        if (Math.hypot(vx, vz) < 1.0e-6) return Ahead.NOTHING;
        int rain = Ahead.NEVER, thunder = Ahead.NEVER, dry = Ahead.NEVER;
        // Samples at 125, 250 … 3000 ticks, 24 points at most. Each offset is how far upwind the
        // air now sits that the drift brings here in t ticks.
        for (int t = STEP; t <= LOOK; t += STEP) {
            LocalWeather.Conditions c = sampler.at(x - vx * t, z - vz * t);
            // A point with nothing to read ends the look, so anything beyond it stays NEVER.
            if (c == null) break;
            if (c.wet()) {
                // Each field keeps only the first tick it was seen. Thunder counts only on a wet
                // sample, so thunder is never earlier than rain.
                if (rain == Ahead.NEVER) rain = t;
                if (thunder == Ahead.NEVER && c.thunder() >= 0.5f) thunder = t;
            } else if (dry == Ahead.NEVER) {
                dry = t;
            }
        }
        return new Ahead(rain, thunder, dry);
    }

    /** The outlook with local precipitation combined in: where it never
     *  rains, any wet outlook reads as dry. */
    public static Outlook outlook(LocalWeather.Conditions here, Biome.Precipitation falls, Ahead ahead) {
        Outlook o = raw(here, ahead);
        // The Biome check comes after the glass is read, so a dry biome reads DRY even under
        // STORM_HERE.
        return falls == Biome.Precipitation.NONE && o.wet() ? Outlook.DRY : o;
    }

    private static Outlook raw(LocalWeather.Conditions here, Ahead ahead) {
        double pressure = WeatherInstruments.hpa(here.pressureFactor());
        var tendency = WeatherInstruments.Tendency.of(WeatherInstruments.hpaChange(here.tendency()));

        // Order matters: conditions overhead win over anything ahead, and thunder is tested before
        // plain rain.
        if (here.wet()) {
            if (here.thunder() >= 0.5f) return Outlook.STORM_HERE;
            // No dry ground within the hour and the glass not rising fast:
            // the rain goes on.
            if (ahead.dry() > HOUR && (tendency.direction() <= 0 || tendency.rate() < 2)) {
                return Outlook.RAIN_CONTINUING;
            }
            return Outlook.RAIN_EASING;
        }
        if (ahead.thunder() <= HOUR) return Outlook.THUNDER_SOON;
        if (ahead.rain() <= HOUR) return Outlook.RAIN_SOON;
        // Rain anywhere in the three-hour look, or a glass falling at rate 3 or more, gives
        // RAIN_LATER even with clear sky upwind.
        if (ahead.rain() <= LOOK || tendency.direction() < 0 && tendency.rate() >= 3) return Outlook.RAIN_LATER;
        // Nothing in sight: the glass alone decides.
        if (tendency.direction() < 0 && (tendency.rate() >= 2 || pressure < LOW_HPA)) return Outlook.UNSETTLED;
        if (tendency.direction() > 0 && tendency.rate() >= 2) return Outlook.FAIR;
        // Example: a steady glass at 1012 hPa with cloud under 0.25 reads FAIR. The same glass
        // under heavier cloud reads CHANGEABLE.
        if (tendency.direction() >= 0 && (pressure >= HIGH_HPA
                || here.cloud() < 0.25f && pressure >= 1010)) return Outlook.FAIR;
        return Outlook.CHANGEABLE;
    }

    /** One moment's reading of the weather above a place. */
    public record Report(double pressure, double change, WeatherInstruments.Tendency words,
                         Outlook outlook, Biome.Precipitation falls, WeatherInstruments.Wind wind) {
    }

    /** Everything the instruments know here, read from one sample. */
    public static @Nullable Report read(Level level, BlockPos pos) {
        // Samples the centre of the block column, not its corner.
        double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
        LocalWeather.Conditions here = LocalWeather.of(level, x, z);
        if (here == null) return null;

        WeatherInstruments.Steering steering = WeatherInstruments.steering(level, x, z);
        // Without steering nothing is looked for ahead, and the wind is reported as if north were
        // known.
        Ahead ahead = steering == null ? Ahead.NOTHING
                : look((ax, az) -> LocalWeather.of(level, ax, az), x, z, steering.vx(), steering.vz());
        Biome.Precipitation falls = level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel());
        return report(here, falls, ahead, steering == null || steering.north());
    }

    /** Pure: builds a report from a sample already taken. */
    public static Report report(LocalWeather.Conditions here, Biome.Precipitation falls,
                                Ahead ahead, boolean north) {
        // The change is converted once and used for both the number and the tendency words, so the
        // two always agree.
        double change = WeatherInstruments.hpaChange(here.tendency());
        return new Report(WeatherInstruments.hpa(here.pressureFactor()), change,
                WeatherInstruments.Tendency.of(change), outlook(here, falls, ahead), falls,
                WeatherInstruments.Wind.of(here, north));
    }
}

package com.melnevex.core.environment;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;

/**
 * The weather's effect on air pressure: a factor on the rest pressure and its trend, read from
 * the local weather where there is one and from the level's rain and thunder otherwise.
 */
public final class Weather {
    private Weather() {}

    /** The fraction a full storm lowers the pressure by. */
    public static final double STORM_DIP = 0.03;

    /** Ticks over which approaching or leaving rain ramps the pressure. */
    public static final int FORECAST_TICKS = 6000;

    /** The tendency magnitude inside which the trend reads steady. */
    public static final double STEADY_TENDENCY = 0.0015;

    /**
     * The pressure factor at {@code player}: the local weather's where there is one, else the
     * level's.
     */
    public static double pressureFactor(Level level, BlockPos player) {
        var local = LocalWeather.of(level, player);
        // Local weather overrides the level-wide value wherever it answers for this position.
        return local != null ? local.pressureFactor() : pressureFactor(level);
    }

    /** The barometric trend at {@code player}: from the local weather's tendency where there is
     *  one, else the level's trend. */
    public static Reading.Trend trend(Level level, BlockPos player) {
        var local = LocalWeather.of(level, player);
        return local != null ? trendOf(local.tendency()) : trend(level);
    }

    /** The local weather's tendency at {@code player}, or 0.0 where there is no local weather. */
    public static double tendency(Level level, BlockPos player) {
        var local = LocalWeather.of(level, player);
        return local != null ? local.tendency() : 0.0;
    }

    /** The trend a tendency names, steady inside the {@link #STEADY_TENDENCY} band. */
    public static Reading.Trend trendOf(double tendency) {
        // Both edges belong to the moving trends: a tendency of exactly ±0.0015 already reads
        // falling or rising.
        if (tendency <= -STEADY_TENDENCY) return Reading.Trend.FALLING;
        if (tendency >= STEADY_TENDENCY) return Reading.Trend.RISING;
        return Reading.Trend.STEADY;
    }

    /** The level's pressure factor — 1.0 where the level has no weather. With the weather clock
     *  advancing, the rain term ramps with the rain's timers; otherwise it is the rain level. */
    public static double pressureFactor(Level level) {
        if (!level.canHaveWeather()) return 1.0;
        double thunder = level.getThunderLevel(1.0f);
        double rain;
        // Only a server level whose weather clock advances can ramp from its timers; client
        // levels, and levels with the clock stopped, use the current rain level.
        if (level instanceof ServerLevel server && advancing(server)) {
            var data = server.getWeatherData();
            // Whether it is raining decides which ramp applies, so the rain term always lies in
            // [0,1].
            rain = data.isRaining() ? leaving(rainLeft(data)) : approaching(ticksUntilRain(data));
        } else {
            rain = level.getRainLevel(1.0f);
        }
        return factor(rain, thunder);
    }

    /** The pressure factor for rain and thunder levels in [0,1], each weighing half of
     *  {@link #STORM_DIP}. */
    public static double factor(double rain, double thunder) {
        // A full storm, with rain and thunder both 1, gives 0.97; rain alone gives 0.985.
        return 1.0 - STORM_DIP * 0.5 * (Math.clamp(rain, 0.0, 1.0) + Math.clamp(thunder, 0.0, 1.0));
    }

    /** The approaching-rain term: rising from 0 to 1 over the last {@link #FORECAST_TICKS}
     *  before the rain. */
    public static double approaching(int ticksUntil) {
        // Example: 1500 ticks before rain gives 1 − 1500/6000 = 0.75; a negative count reads 1.
        return ticksUntil >= FORECAST_TICKS ? 0.0 : 1.0 - Math.max(0, ticksUntil) / (double) FORECAST_TICKS;
    }

    /** The leaving-rain term: 1 until the last {@link #FORECAST_TICKS} of rain, then falling to 0. */
    public static double leaving(int rainLeft) {
        // Example: 3000 ticks of rain left reads 0.5; an unset timer, read as the maximum int,
        // keeps the term at 1.
        return rainLeft >= FORECAST_TICKS ? 1.0 : Math.max(0, rainLeft) / (double) FORECAST_TICKS;
    }

    /** The level's trend: rising as rain nears its end, falling as rain approaches, steady
     *  otherwise or where the weather clock does not advance. */
    public static Reading.Trend trend(Level level) {
        if (!level.canHaveWeather() || !(level instanceof ServerLevel server) || !advancing(server)) {
            return Reading.Trend.STEADY;
        }
        var data = server.getWeatherData();
        if (data.isRaining()) {
            return rainLeft(data) < FORECAST_TICKS ? Reading.Trend.RISING : Reading.Trend.STEADY;
        }
        return ticksUntilRain(data) < FORECAST_TICKS ? Reading.Trend.FALLING : Reading.Trend.STEADY;
    }

    /** Ticks until the next rain begins, from the clear-weather timer or else the rain timer;
     *  {@link Integer#MAX_VALUE} where neither is set. */
    public static int ticksUntilRain(WeatherData data) {
        // The +1 keeps a running clear-weather timer counting as some time away, so rain one tick
        // off never reads as zero ticks to go.
        if (data.getClearWeatherTime() > 0) return data.getClearWeatherTime() + 1;
        return data.getRainTime() > 0 ? data.getRainTime() : Integer.MAX_VALUE;
    }

    /** Ticks of rain left, from the rain timer; {@link Integer#MAX_VALUE} where it is not set. */
    private static int rainLeft(WeatherData data) {
        return data.getRainTime() > 0 ? data.getRainTime() : Integer.MAX_VALUE;
    }

    /** Whether the level's weather clock advances. */
    private static boolean advancing(ServerLevel level) {
        return level.getGameRules().get(GameRules.ADVANCE_WEATHER);
    }
}

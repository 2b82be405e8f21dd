package com.melnevex.environment.weather.model;

import java.util.Locale;

/** Weather classification derived from a sample. */
public enum WeatherType {
    /** Little cloud and no precipitation. */
    CLEAR,
    /** Cloud, or precipitation too light to count. */
    OVERCAST,
    /** Light non-convective rain. */
    DRIZZLE,
    /** Steady non-convective rain. */
    RAIN,
    /** Convective rain. */
    SHOWERS,
    /** Heavy rain in strong wind. */
    RAINSTORM,
    /** Convective rain with thunder. */
    THUNDERSTORM,
    /** Snowfall. */
    SNOW,
    /** Heavy snow in strong wind. */
    BLIZZARD;

    /** Below this, non-convective rain is drizzle. */
    public static final float DRIZZLE_BELOW = 0.4f;
    /** At or above these, the storm tier. */
    public static final float STORM_RAIN = 0.75f;
    public static final float STORM_WIND = 0.5f;
    /** At or above these, snow becomes a blizzard. */
    public static final float BLIZZARD_SNOW = 0.5f;
    public static final float BLIZZARD_WIND = 0.7f;

    /** What precipitation falls as at the point. */
    public enum Falls {
        NONE,
        RAIN,
        SNOW
    }

    /** Classifies a sample by precipitation, wind, thunder and convection. */
    public static WeatherType of(Sample s, Falls falls) {
        // Precipitation with nothing falling counts as overcast even under light cloud.
        if (s.precipitation() < 0.05f || falls == Falls.NONE) {
            return s.cloud() >= 0.4f || s.precipitation() >= 0.05f ? OVERCAST : CLEAR;
        }
        // Between 0.05 and 0.2 inclusive the rain or snow is too light and reads as overcast.
        if (s.precipitation() <= Sample.WET) {
            return OVERCAST;
        }
        if (falls == Falls.SNOW) {
            // Snow checks blizzard before any rain rule, so snow never becomes a thunderstorm.
            return s.precipitation() >= BLIZZARD_SNOW && s.wind() >= BLIZZARD_WIND ? BLIZZARD : SNOW;
        }
        // Thunderstorm wins over rainstorm when both hold.
        if (s.convective() && s.precipitation() >= 0.5f && s.thunder() >= Sample.THUNDERING) {
            return THUNDERSTORM;
        }
        if (s.precipitation() >= STORM_RAIN && s.wind() >= STORM_WIND) {
            return RAINSTORM;
        }
        // Convective rain below the drizzle threshold still counts as showers.
        if (s.precipitation() < DRIZZLE_BELOW) {
            return s.convective() ? SHOWERS : DRIZZLE;
        }
        return s.convective() ? SHOWERS : RAIN;
    }

    /** Whether precipitation and wind reach blizzard strength. */
    public static boolean blizzard(Sample s) {
        return s.precipitation() >= BLIZZARD_SNOW && s.wind() >= BLIZZARD_WIND;
    }

    /** The lower-case id of the type. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}

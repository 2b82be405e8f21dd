package com.melnevex.environment.weather.model;

import org.jspecify.annotations.Nullable;

/**
 * What a level carries once the weather mixin is applied: the weather view attached to it, or
 * {@code null} where vanilla weather applies.
 */
public interface WeatherHolder {
    /**
     * Null means this level has no weather view and vanilla weather applies.
     */
    @Nullable WeatherView melnevex$weather();

    void melnevex$setWeather(@Nullable WeatherView view);
}

package com.melnevex.environment.weather.model;

/** What any reader of the field holds: its state and its column cache. */
public interface WeatherView {
    WeatherState state();

    ColumnCache columns();

    /** Samples the field at a point. */
    default Sample sample(double x, double z) {
        return state().sample(x, z);
    }

    /** Pressure tendency at a point. */
    double tendency(double x, double z);
}

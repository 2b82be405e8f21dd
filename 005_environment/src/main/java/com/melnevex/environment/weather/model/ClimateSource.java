package com.melnevex.environment.weather.model;

/// What the climate grid needs to know about a level: raw climate values, without any
/// weather mechanic.
public interface ClimateSource {

  int width();

  int depth();

  /// Whether the level uses climate belts.
  boolean belts();

  /// Raw climate values at one block position.
  Texel texel(int x, int z);

  /**
   * Raw values; ClimateGrid clamps only humidity, to minus 1 to 1, and stores the rest as given.
   */
  record Texel(
    double humidity,
    boolean sea,
    double airC,
    double seaC,
    double windEast,
    double windSouth,
    double windward) {
  }
}

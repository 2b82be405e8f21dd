/*
 * Five storm kinds, three convective and two steady bands; byName matches the lowercase name, byId
 * the ordinal.
 */
package com.melnevex.environment.weather.model;

import java.util.Locale;
import java.util.Optional;

/// Kind of a weather cell; `convective` marks showery cells as opposed to steady bands.
public enum CellKind {
  THUNDERSTORM(true),
  SHOWER(true),
  SQUALL(true),
  SNOW_BAND(false),
  RAIN_BAND(false);

  /**
   * One cached copy of values(), since each values() call builds a new array.
   */
  private static final CellKind[] VALUES = CellKind.values();

  private final boolean convective;

  CellKind(final boolean convective) {
    this.convective = convective;
  }

  public boolean convective() {
    return this.convective;
  }

  public String id() {
    return this.name().toLowerCase(Locale.ROOT);
  }

  public static Optional<CellKind> byName(final String id) {
    for (final CellKind kind : VALUES) {
      if (kind.id().equals(id)) {
        return Optional.of(kind);
      }
    }
    return Optional.empty();
  }

  public static CellKind byId(final int id) {
    // An index outside 0..4, say -1 or 5, falls back to SHOWER instead of throwing.
    return id >= 0 && id < VALUES.length ? VALUES[id] : SHOWER;
  }
}

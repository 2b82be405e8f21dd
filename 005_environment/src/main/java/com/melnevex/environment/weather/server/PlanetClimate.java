package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.environment.weather.model.ClimateSource;

import net.minecraft.server.level.ServerLevel;

/// The weather plane's climate, read from the planet's column facts.
/// @param level the planet's level, queried per column
/// @param planet the planet's dimensions and belt setting
public record PlanetClimate(ServerLevel level, PlanetFacts.Planet planet) implements ClimateSource {
  @Override public int width() {return planet.width();}
  @Override public int depth() {return planet.depth();}
  @Override public boolean belts() {return planet.belts();}

  /**
   * One planet-facts lookup per texel; the Texel argument order must match its constructor, which
   * takes the fields positionally.
   */
  @Override public Texel texel(int x, int z) {
    var c = PlanetFacts.of(level, x, z);
    return new Texel(c.humidity(), c.sea(), c.surfaceAirC(), c.seaSurfaceC(),
        c.windEast(), c.windSouth(), c.windward());
  }
}

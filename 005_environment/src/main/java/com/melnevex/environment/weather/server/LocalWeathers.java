package com.melnevex.environment.weather.server;

import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherView;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

import org.jspecify.annotations.Nullable;

/// Lookups of the weather view a level carries, and per-block questions asked of it.
public final class LocalWeathers {
  private LocalWeathers() {}

  /// The view attached to this level, or null.
  public static @Nullable WeatherView view(Level level) {
    // Every Level carries the holder interface once the level mixin is applied; a level without it
    // (a host that applies no mixins) has no weather, so vanilla applies.
    return level instanceof WeatherHolder holder ? holder.melnevex$weather() : null;
  }

  public static @Nullable WeatherView view(LevelReader level) {
    // Readers that are not a full Level, such as region views, have no weather and give null.
    return level instanceof Level l ? view(l) : null;
  }

  /// The server-side planet weather behind the view, else null.
  public static @Nullable PlanetWeather server(Level level) {
    // A client-side view is not a PlanetWeather, so this is null on the client as well as on
    // levels without weather.
    return view(level) instanceof PlanetWeather p ? p : null;
  }

  /// Whether the column holding this block has precipitation.
  public static boolean wet(WeatherView view, BlockPos pos) {
    return view.columns().wet(pos.getX(), pos.getZ());
  }

  /// Whether the column holding this block is thundering.
  public static boolean thundering(WeatherView view, BlockPos pos) {
    return view.columns().thundering(pos.getX(), pos.getZ());
  }
}

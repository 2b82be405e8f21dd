package com.melnevex.environment.weather.server;

import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.level.Level;

/// The vanilla level, presented as what the weather attribute layers read: its rain level, and
/// its thunder level scaled by the rain level.
/// @param level the level whose rain and thunder levels are read
public record LevelWeatherAccess(Level level) implements WeatherAttributes.WeatherAccess {
  /**
   * Read live from the level on every call, so the record never holds a stale value.
   */
  @Override
  public float rainLevel() {return level.rainLevel;}

  /**
   * Vanilla keeps thunder as a fraction of rain, so the product is the absolute thunder strength,
   * e.g. rain 0.5 and thunder 0.8 give 0.4.
   */
  @Override
  public float thunderLevel() {return level.thunderLevel * level.rainLevel;}
}

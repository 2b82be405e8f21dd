package com.melnevex.environment.weather.server;

import com.melnevex.core.time.LocalTimeLayers;
import com.melnevex.environment.weather.model.ColumnCache;

import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The weather layers installed onto each level's attribute system: the builtin weather layers
/// always, and on a server a positional `SKY_LIGHT_LEVEL` layer driven by the planet's columns.
public final class LocalWeatherLayers {
  private LocalWeatherLayers() {}
  /// Install onto the level-construction seam.
  public static void install() {
    LocalTimeLayers.installWeather(LocalWeatherLayers::add);
  }
  /**
   * Builtin layers go on both sides; the positional sky-light layer is server-only, since columns
   * are read from the server's planet weather.
   */
  static void add(EnvironmentAttributeSystem.Builder builder, Level level) {
    WeatherAttributes.addBuiltinLayers(builder, new LevelWeatherAccess(level));
    // The positional layer is added after the builtin ones, so its base is the value those layers
    // already produced.
    if (!level.isClientSide()) builder.addPositionalLayer(
        EnvironmentAttributes.SKY_LIGHT_LEVEL,
        new Here<>(level, EnvironmentAttributes.SKY_LIGHT_LEVEL));
  }

  /// The attribute at a position, blended toward its rain and thunder values by the column's
  /// precipitation and thunder. Without a planet, or in a dry column, the base passes through.
  static final class Here<V> implements EnvironmentAttributeLayer.Positional<V> {
    private final Level level;
    private final EnvironmentAttribute<V> attribute;
    private final EnvironmentAttributeMap.@Nullable Entry<V, ?> rain, thunder;
    /**
     * Rain and thunder modifier entries are looked up once here; either may be null when the
     * attribute has no such modifier, and blend then skips that step.
     */
    Here(Level level, EnvironmentAttribute<V> attribute) {
      this.level = level; this.attribute = attribute;
      this.rain = WeatherAttributes.RAIN.get(attribute);
      this.thunder = WeatherAttributes.THUNDER.get(attribute);
    }

    @Override
    public V applyPositional(V base, Vec3 pos, @Nullable SpatialAttributeInterpolator i) {
      // Looked up per call rather than held, so a level that gains or loses planet weather is
      // followed without rebuilding the layer.
      PlanetWeather p = LocalWeathers.server(level);
      if (p == null) return base;
      ColumnCache c = p.columns();
      // Columns are keyed by whole block coordinates; floor keeps negative positions in the right
      // column, e.g. -0.5 maps to -1 rather than 0.
      var wet = c.precipitation(Mth.floor(pos.x), Mth.floor(pos.z));
      // A dry column returns the base untouched, skipping both lerps.
      if (wet <= 0) return base;
      // Column thunder is scaled by precipitation to match the vanilla convention in
      // LevelWeatherAccess, so thunder never exceeds rain.
      return blend(attribute, rain, thunder, base, wet, c.thunder(Mth.floor(pos.x), Mth.floor(pos.z)) * wet);
    }
  }

  /// The attribute's own blend: rain then thunder, each a state-change lerp toward the
  /// modifier's value. Rain is weighted by the rain that is not thunder.
  static <V> V blend(
      EnvironmentAttribute<V> attribute,
      EnvironmentAttributeMap.@Nullable Entry<V, ?> rain,
      EnvironmentAttributeMap.@Nullable Entry<V, ?> thunder,
      V base, float rainLevel, float thunderLevel) {
    V out = base;
    // Thunder is counted out of rain: rain 0.8 with thunder 0.3 lerps 0.5 toward the rain value,
    // then 0.3 toward the thunder value.
    float onlyRain = rainLevel - thunderLevel;
    if (rain != null && onlyRain > 0f) {
      out = attribute.type().stateChangeLerp().apply(onlyRain, out, rain.applyModifier(out));
    }
    // Thunder is applied to the already rain-blended value, so the order of these two steps
    // changes the result.
    if (thunder != null && thunderLevel > 0f) {
      out = attribute.type().stateChangeLerp().apply(thunderLevel, out, thunder.applyModifier(out));
    }
    return out;
  }
}

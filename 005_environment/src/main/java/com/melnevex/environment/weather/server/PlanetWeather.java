package com.melnevex.environment.weather.server;

import com.melnevex.core.time.LocalTime;
import com.melnevex.environment.weather.model.ColumnCache;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/// The server half of the weather plane: the cell field attached to its level, its saved data,
/// and the column cache the answers are read from.
public final class PlanetWeather implements WeatherView {
  final ServerLevel level;
  final WeatherField field;
  final WeatherSavedData data;
  private final ColumnCache columns;

  /// Ticks since the last step.
  int sinceStep;
  /// Pending lightning warnings.
  final List<WeatherLightning.Warning> warnings = new ArrayList<>();
  /// The weather rules last sent to clients (NaN = never).
  float sentSpeed = Float.NaN, sentFrontal = Float.NaN;
  boolean sentFrozen;

  PlanetWeather(ServerLevel level, WeatherField field, WeatherSavedData data) {
    this.level = level; this.field = field; this.data = data;
    // The cache reads the field's state object; after any change to the field, changed() must be
    // called or answers stay stale.
    this.columns = new ColumnCache(field.state());
  }

  public WeatherField field() {return field;}
  public ServerLevel level() {return level;}
  @Override public WeatherState state() {return field.state();}
  @Override public ColumnCache columns() {return columns;}
  @Override public double tendency(double x, double z) {return field.tendency(x, z);}

  /// The field changed under the columns: drop the cached arrays so the next read rebuilds them.
  public void changed() {columns.invalidate();}

  /// Whether the weather rules differ from those last sent to clients.
  public boolean rulesChanged() {
    var s = field.state();
    // Exact float comparison is intended: any change at all, however small, is resent.
    return s.speed != sentSpeed || s.frontal != sentFrontal || s.frozen != sentFrozen;
  }

  /**
   * Call only after the rules actually went out, or clients miss the change.
   */
  public void rulesSent() {
    var s = field.state();
    sentSpeed = s.speed; sentFrontal = s.frontal; sentFrozen = s.frozen;
  }

  /// The entity spot-form questions are keyed on -- [LocalTime#subject], or `null`.
  public @Nullable Entity subject() {
    return LocalTime.subject(level);
  }

  /// Raining under [#subject]; without a subject, whether any column is wet.
  public boolean raining() {
    var s = subject();
    return s != null
        ? columns.wet(Mth.floor(s.getX()), Mth.floor(s.getZ()))
        : columns.anyWet();
  }

  /// Thundering under [#subject]; without a subject, whether any column thunders.
  public boolean thundering() {
    var s = subject();
    return s != null
        ? columns.thundering(Mth.floor(s.getX()), Mth.floor(s.getZ()))
        : columns.anyThunder();
  }

  /// The precipitation under [#subject]; 0 without a subject.
  public float rainLevel() {
    var s = subject();
    // With no subject this is 0 even when raining() reports true for some column elsewhere.
    return s != null ? columns.precipitation(Mth.floor(s.getX()), Mth.floor(s.getZ())) : 0f;
  }

  /// The thunder under [#subject]; 0 without a subject.
  public float thunderLevel() {
    var s = subject();
    return s != null ? columns.thunder(Mth.floor(s.getX()), Mth.floor(s.getZ())) : 0f;
  }
}

package com.melnevex.environment.weather.model;

/// One weather cell: an elliptical storm with its own motion and life cycle. The weather
/// field is the sum of the cells; [contribute] adds one cell's precipitation, pressure,
/// thunder, gust and cloud share at a point.
///
/// Fields, not accessors: the field accumulation touches cells very often per tick.
public final class Cell {
  /// Width of the precipitation edge beyond the core, in blocks.
  public static final double FEATHER = 24.0;
  /// Falloff distance of thunder beyond the core, in blocks.
  public static final double THUNDER_REACH = 48.0;
  /// Cloud extent, in units of the ellipse radius.
  public static final double CLOUD_REACH = 3.4;
  /// Pressure drop per unit of precipitation strength.
  public static final double PRESSURE_DIP = 0.002;

  public final int id;
  public final CellKind kind;
  public final int seed;

  public double x;
  public double z;
  public float vx;
  public float vz;
  /// Horizontal inner radius (short semi axis), blocks.
  public float radius;
  /// Ratio of the long to the short semi axis, treated as at least 1.
  public float aspect;
  /// Ellipse major axis angle, radians.
  public float angle;
  public float peak;
  public float peakBorn;
  /// Thunder strength of the cell.
  public float thunder;
  /// Gust strength of the cell.
  public float wind;

  public boolean forced;
  public int age;
  public int life;
  /// Remaining strength multiplier, 0..1.
  public float fade = 1.0F;
  public float fadeRate;
  public double blendX;
  public double blendZ;
  public int blendTicks;

  private double cos;
  private double sin;
  private float cachedAngle = Float.NaN;

  public Cell(final int id, final CellKind kind, final int seed) {
    this.id = id;
    this.kind = kind;
    this.seed = seed;
  }

  public double progress() {
    // A life of zero or less counts as finished, which also avoids a division by zero; age beyond
    // life is held at 1.
    return this.life <= 0 ? 1.0 : Math.clamp((double) this.age / this.life, 0.0, 1.0);
  }

  /// Life-cycle envelope: rises over the first fifth of life, falls over the last 30 percent, scaled by fade.
  public double ramp() {
    final double p = this.progress();
    // Zero at birth and at death; at p 0.5 the value equals fade.
    return Periodic.smoothstep(0.0, 0.2, p) * (1.0 - Periodic.smoothstep(0.7, 1.0, p)) * this.fade;
  }

  /// Envelope of the mature phase, scaled by fade.
  public double maturity() {
    final double p = this.progress();
    // Narrower than ramp: zero before 15 percent and after 85 percent of life, so thunder only
    // sounds in the mature middle.
    return Periodic.smoothstep(0.15, 0.3, p) * (1.0 - Periodic.smoothstep(0.65, 0.85, p)) * this.fade;
  }

  public enum Stage {GROWING, MATURE, DECAYING}

  public Stage stage() {
    final double p = this.progress();
    // The stage boundaries 0.2 and 0.7 match the rise and fall edges of ramp.
    return p < 0.2 ? Stage.GROWING : p < 0.7 ? Stage.MATURE : Stage.DECAYING;
  }

  public boolean dead() {
    return this.age >= this.life;
  }

  /// Horizontal distance beyond which the cell no longer matters.
  public double reach() {
    final double outer = this.radius * Math.max(1.0F, this.aspect) * CLOUD_REACH;
    // Whichever is farther: the cloud margin, or the long semi axis plus the precipitation feather
    // plus 96 blocks of slack.
    return Math.max(outer, this.radius * Math.max(1.0F, this.aspect) + FEATHER + 96.0);
  }

  /// Current strength: peak times the life-cycle envelope.
  public double intensity() {
    return this.peak * this.ramp();
  }

  /// Adds this cell's share at one point, given relative to the cell centre, to the
  /// accumulator. Caches the trigonometry of the current angle.
  void contribute(final double dx, final double dz, final Sample.Builder acc) {
    // NaN never equals itself, so the first call always fills the cache.
    if (this.cachedAngle != this.angle) {
      this.cos = Math.cos(this.angle);
      this.sin = Math.sin(this.angle);
      this.cachedAngle = this.angle;
    }
    final double u = dx * this.cos + dz * this.sin;
    // Rotates the offset into the ellipse frame: u along the long axis, v along the short axis.
    final double v = -dx * this.sin + dz * this.cos;
    final double a = this.radius * Math.max(1.0F, this.aspect);
    final double b = this.radius;
    // Normalised elliptical distance: 1 on the inner edge, 2 at twice the radius in that
    // direction.
    final double e = Math.sqrt(u / a * (u / a) + v / b * (v / b));
    final double ramp = this.ramp();
    if (ramp <= 0.0) {
      return;
    }
    // Precipitation: solid over the inner radius, feathered dry out to its edge.
    final double fe = FEATHER / this.radius;
    if (e < 1.0 + fe) {
      // Drops from 1 at the centre to 0.7 on the edge, then smoothly to 0 at 1 plus fe, so both
      // pieces meet at 0.7.
      final double g = e <= 1.0 ? 1.0 - 0.3 * e * e : 0.7 * (1.0 - Periodic.smoothstep(1.0, 1.0 + fe, e));
      final double n = 0.7 + 0.3 * Seeded.noise(this.seed, u / 20.0 + this.age * 0.0004, v / 9.0);
      final double p = this.peak * ramp * g * n;
      acc.precipitation(p, this.kind.convective());
      acc.pressure(-PRESSURE_DIP * this.peak * ramp * g);
    }
    // Thunder: full over the core, falling off beyond it.
    final double mature = this.maturity();
    if (this.thunder > 0.0F && mature > 0.0) {
      // Thunder falls off with the distance beyond the core in blocks; 48 blocks out it is down to
      // e to the minus 1, about 0.37.
      final double reach = e <= 1.0 ? 1.0 : Math.exp(-Math.pow((e - 1.0) * this.radius / THUNDER_REACH, 2.0));
      acc.thunder(this.thunder * mature * reach);
    }
    // Gusts: full out to 1.3 radii, then falling off.
    if (this.wind > 0.0F) {
      final double gust = e <= 1.3 ? 1.0 : Math.exp(-Math.pow((e - 1.3) * this.radius / 40.0, 2.0));
      acc.gust(this.wind * ramp * gust);
    }
    // Clouds: the whole ellipse plus a soft margin, so no one looks up into a hole
    // even below the wet core.
    if (e < CLOUD_REACH) {
      // Cloud cover is 1 out to about e 0.57, then falls linearly and reaches 0 a little before
      // CLOUD_REACH.
      acc.cloud(ramp * Math.clamp(1.2 - 0.35 * e, 0.0, 1.0));
    }
  }
}

package com.melnevex.environment.weather.model;

/// Coarse climate grid over the whole level, sampled once from a [ClimateSource]:
/// humidity, temperatures, wind and land/sea per texel, with wrap-around at the edges.
public final class ClimateGrid {
  /// Target blocks per grid texel, linear interpolation in between.
  public static final int TEXEL = 256;
  /// Texel cap per axis; larger worlds get wider texels.
  public static final int MAX_TEXELS = 64;

  final int width;
  final int depth;
  final int nx;
  final int nz;
  final double cellX;
  final double cellZ;

  /// Per texel climate values, sampled at the texel centres.
  final float[] humidity;
  final float[] airC;
  final float[] seaC;
  final float[] windward;
  /// Wind vector in grid coordinates (east = +x, south = +z).
  final float[] windEast;
  final float[] windSouth;
  final boolean[] sea;

  public ClimateGrid(final ClimateSource source) {
    this.width = source.width();
    this.depth = source.depth();
    this.nx = texels(this.width);
    this.nz = texels(this.depth);
    // Cell width is fractional: 1000 blocks give 4 texels of 250 blocks each.
    this.cellX = (double) this.width / this.nx;
    this.cellZ = (double) this.depth / this.nz;
    final int n = this.nx * this.nz;
    this.humidity = new float[n];
    this.airC = new float[n];
    this.seaC = new float[n];
    this.windward = new float[n];
    this.windEast = new float[n];
    this.windSouth = new float[n];
    this.sea = new boolean[n];
    for (int j = 0; j < this.nz; j++) {
      for (int i = 0; i < this.nx; i++) {
        // Each texel is read once at its centre; the min guards against rounding onto the far
        // edge.
        final int x = Math.min(this.width - 1, (int) ((i + 0.5) * this.cellX));
        final int z = Math.min(this.depth - 1, (int) ((j + 0.5) * this.cellZ));
        final ClimateSource.Texel t = source.texel(x, z);
        final int k = j * this.nx + i;
        this.humidity[k] = (float) Math.clamp(t.humidity(), -1.0, 1.0);
        this.airC[k] = (float) t.airC();
        this.seaC[k] = (float) t.seaC();
        this.windward[k] = (float) t.windward();
        this.windEast[k] = (float) t.windEast();
        this.windSouth[k] = (float) t.windSouth();
        this.sea[k] = t.sea();
      }
    }
  }

  /// Texel count for one axis: ~256 blocks per texel, at least 1, capped at [MAX_TEXELS].
  public static int texels(final int blocks) {
    // Example: 300 blocks round to 1 texel, 40000 blocks would give 156 and are capped at 64.
    return Math.clamp(Math.round(blocks / (float) TEXEL), 1, MAX_TEXELS);
  }

  public int nx() {
    return this.nx;
  }

  public int nz() {
    return this.nz;
  }

  public double centerX(final int i) {
    return (i + 0.5) * this.cellX;
  }

  public double centerZ(final int j) {
    return (j + 0.5) * this.cellZ;
  }

  /// Texel index of the position.
  public int texelAt(final double x, final double z) {
    final int i = Math.min(this.nx - 1, (int) (Periodic.wrap(x, this.width) / this.cellX));
    final int j = Math.min(this.nz - 1, (int) (Periodic.wrap(z, this.depth) / this.cellZ));
    return j * this.nx + i;
  }

  /// Area of a texel in square blocks.
  public double texelArea() {
    return this.cellX * this.cellZ;
  }

  /// Bilinear sample at an arbitrary position in block coordinates, wrapping at the edges.
  public double sample(final float[] field, final double x, final double z) {
    // The half-texel shift aligns the lattice with the texel centres where the values were
    // sampled.
    final double fx = Periodic.wrap(x, this.width) / this.cellX - 0.5;
    final double fz = Periodic.wrap(z, this.depth) / this.cellZ - 0.5;
    int i0 = (int) Math.floor(fx);
    int j0 = (int) Math.floor(fz);
    final double tx = fx - i0;
    final double tz = fz - j0;
    // floorMod wraps both neighbours, so positions near either edge blend with the opposite side
    // of the level.
    final int i1 = Math.floorMod(i0 + 1, this.nx);
    final int j1 = Math.floorMod(j0 + 1, this.nz);
    i0 = Math.floorMod(i0, this.nx);
    j0 = Math.floorMod(j0, this.nz);
    final double a = field[j0 * this.nx + i0];
    final double b = field[j0 * this.nx + i1];
    final double c = field[j1 * this.nx + i0];
    final double d = field[j1 * this.nx + i1];
    return a + (b - a) * tx + ((c + (d - c) * tx) - (a + (b - a) * tx)) * tz;
  }

  /// Moisture set point of one texel.
  public double moistureTarget(final int k) {
    if (this.sea[k]) {
      // Ocean: warmer water gives more moisture.
      return 0.55 + 0.4 * Periodic.unit((this.seaC[k] - 5.0F) / 25.0);
    }
    // The clamp keeps every land texel between 0.02 and 0.95, never fully dry nor saturated.
    return Math.clamp(0.45 + 0.45 * this.humidity[k], 0.02, 0.95);
  }

  /// Instability set point of one texel at the given hour: land heats by day, the ocean
  /// peaks at night; windward slopes add lift.
  public double instabilityTarget(final int k, final double hour) {
    final double lift = 0.35 * Periodic.unit(this.windward[k] * 2.5);
    if (this.sea[k]) {
      final double warm = Periodic.unit((this.seaC[k] - 20.0F) / 9.0);
      // Ocean lift peaks at 5 o'clock and is clipped to zero outside 1 to 9.
      final double night = Math.max(0.0, Math.cos(Math.PI * (hour - 5.0) / 8.0));
      return warm * (0.2 + 0.2 * night) + 0.5 * lift;
    }
    // Peaks at 16 o'clock; the sine is negative outside 11 to 21, but the check below also zeroes
    // the rest of the cycle.
    double heat = Math.max(0.0, Math.sin(Math.PI * (hour - 11.0) / 10.0));
    // Daytime heating only between 11 and 21 o'clock.
    if (hour < 11.0 || hour > 21.0) {
      heat = 0.0;
    }
    final double warm = Periodic.unit((this.airC[k] - 8.0F) / 20.0);
    // Windward lift counts half at night and fully at midday heat.
    return (heat * (0.25 + 0.75 * warm)) + lift * (0.5 + 0.5 * heat);
  }
}

/*
 * Copies a cell's shared state into a record and back: of reads the public fields, toCell builds a
 * new Cell from id, kind and seed and then lets apply fill in the rest. Fade, fadeRate and the
 * blend fields are not carried, so a receiving cell keeps its own.
 */
package com.melnevex.environment.weather.model;

/// Network snapshot of one cell: position, motion, form, strength and life phase.
public record CellData(
  int id,
  CellKind kind,
  int seed,
  double x,
  double z,
  float vx,
  float vz,
  float radius,
  float aspect,
  float angle,
  float peak,
  float peakBorn,
  float thunder,
  float wind,
  int age,
  int life,
  boolean forced) {

  public static CellData of(final Cell cell) {
    return new CellData(
      cell.id,
      cell.kind,
      cell.seed,
      cell.x,
      cell.z,
      cell.vx,
      cell.vz,
      cell.radius,
      cell.aspect,
      cell.angle,
      cell.peak,
      cell.peakBorn,
      cell.thunder,
      cell.wind,
      cell.age,
      cell.life,
      cell.forced);
  }

  public Cell toCell() {
    final Cell cell = new Cell(this.id, this.kind, this.seed);
    this.apply(cell);
    return cell;
  }

  /// Overwrites an existing cell object in place, so its identity and trig cache
  /// survive the update.
  public void apply(final Cell cell) {
    cell.x = this.x;
    cell.z = this.z;
    cell.vx = this.vx;
    cell.vz = this.vz;
    // A radius of at least 1 keeps Cell.contribute from dividing by zero when it scales FEATHER
    // and the ellipse terms by the radius.
    cell.radius = Math.max(1.0F, this.radius);
    cell.aspect = Math.max(1.0F, this.aspect);
    cell.angle = this.angle;
    cell.peak = Math.clamp(this.peak, 0.0F, 1.0F);
    cell.peakBorn = Math.clamp(this.peakBorn, 0.0F, 1.0F);
    cell.thunder = Math.clamp(this.thunder, 0.0F, 1.0F);
    cell.wind = Math.clamp(this.wind, 0.0F, 1.0F);
    cell.age = this.age;
    // A life of 0 becomes 1, so a cell sent at age 0 is not yet dead.
    cell.life = Math.max(1, this.life);
    cell.forced = this.forced;
  }
}

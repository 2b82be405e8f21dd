package com.melnevex.environment.body;

import com.melnevex.core.environment.Physics;

/**
 * What the world offered the body over one sample interval. The "with" methods return copies
 * with some fields replaced.
 */
public record Inputs(
    /** Whether the body can breathe at all. */
    boolean breathing,
    /** Ambient pressure, atmospheres. */
    double ambientAtm,
    /** Inhaled gas fractions. */
    double oxygen,
    double helium,
    /** Surface pressure, atmospheres. */
    double surfaceAtm,
    /** Metres of depth per atmosphere. */
    double metresPerAtm,
    /** Altitude, metres. */
    double altitudeM,
    /** Whether the body is under water. */
    boolean immersed,
    /** Water temperature, degrees Celsius. */
    double waterC,
    /** Air temperature, degrees Celsius. */
    double airC,
    /** Wind speed, km/h. */
    double windKmh,
    boolean wet,
    double warmth,
    /** Relative humidity, percent. */
    double humidityPct,
    Physiology.Activity activity,
    double thermal,
    double floorShiftC,
    double insulation) {

  /** A body at rest in dry, mild air at sea level. */
  public static Inputs calm() {
    // 10.06 m of depth per atmosphere; the last argument gives an insulation of 1.
    return new Inputs(true, 1, Physics.O2_FRACTION, 0, 1, Physics.SEA_WATER_M_PER_ATM,
        0, false, 15, 20, 0, false, 0, 50, Physiology.Activity.REST, 0, 0, 1);
  }

  /** The same body at an altitude, breathing air at that altitude's pressure. */
  public Inputs atAltitude(double altitudeM, double airC) {
    // The surface pressure is set to the local air pressure too, so the body counts as being at
    // its own surface.
    double p = Physics.airPressureAtm(altitudeM);
    return new Inputs(true, p, Physics.O2_FRACTION, 0, p, metresPerAtm, altitudeM, false, waterC,
        airC, windKmh, wet, warmth, humidityPct, activity, thermal, floorShiftC, insulation);
  }

  /** The same body submerged in water of the given temperature. */
  public Inputs inWater(double waterC) {
    return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm, altitudeM,
        true, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal, floorShiftC,
        insulation);
  }

  /**
   * The body in an air pocket at the given pressure: breathing air, out of the water, no wind,
   * humid, with the altitude written as the depth that pressure corresponds to.
   */
  public Inputs airPocket(double ambientAtm) {
    // The surface is fixed at 1 atm; at 2 atm with 10.06 m per atm the altitude is -10.06 m.
    return new Inputs(true, ambientAtm, Physics.O2_FRACTION, 0, 1, metresPerAtm,
        -(ambientAtm - 1) * metresPerAtm, false, waterC, airC, 0, wet, warmth, 90, activity,
        thermal, floorShiftC, insulation);
  }

  public Inputs withAir(double airC, double windKmh, double humidityPct) {
    return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm, altitudeM,
        immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal, floorShiftC,
        insulation);
  }

  public Inputs withActivity(Physiology.Activity activity) {
    return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm, altitudeM,
        immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal, floorShiftC,
        insulation);
  }

  public Inputs withThermal(double thermal) {
    return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm, altitudeM,
        immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal, floorShiftC,
        insulation);
  }

  public Inputs withWarmth(double warmth) {
    return new Inputs(breathing, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm, altitudeM,
        immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal, floorShiftC,
        insulation);
  }

  /** The same body breathing a prepared gas. */
  public Inputs withGas(double oxygen, double helium) {
    // Breathing is forced on, since a supplied gas is being breathed.
    return new Inputs(true, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm, altitudeM,
        immersed, waterC, airC, windKmh, wet, warmth, humidityPct, activity, thermal, floorShiftC,
        insulation);
  }

  /** One breath held under water at the given pressure, with no wind. */
  public Inputs breathHold(double ambientAtm, double surfaceAtm, double waterC) {
    // Breathing is off, so no gas is taken in; at 3 atm with a surface of 1 atm and 10.06 m per
    // atm the altitude is -20.12 m.
    return new Inputs(false, ambientAtm, oxygen, helium, surfaceAtm, metresPerAtm,
        -(ambientAtm - surfaceAtm) * metresPerAtm, true, waterC, airC, 0, wet, warmth, humidityPct,
        activity, thermal, floorShiftC, insulation);
  }
}

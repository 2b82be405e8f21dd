package com.melnevex.tech.pressure;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A pressurised room. Inside, the air is held at 1 atm and 21&nbsp;°C.
 *
 * <p>If it is flooded, it pumps the water out of itself, one water layer at a time, top first. Once
 * dry, it brings its air up to pressure, from outside air if there is any and from stored gas
 * otherwise. A room that has never been measured starts at the air pressure of the height it sits at.
 *
 * <p>Life support draws its watts every tick; without them the room stops holding its air.
 */
public final class HabitatBlockEntity extends HullControllerBlockEntity {

  /** The volume a habitat holds. */
  public static final int MAX_BLOCKS = 512;
  /** Life-support draw at rest, and how much more each block of enclosed volume costs to keep breathable. */
  public static final double LIFE_BASE_W = 5.0;
  public static final double LIFE_PER_BLOCK_W = 0.25;
  /** The pump's draw, and how much of it turns into moving water. */
  public static final double PUMP_W = 400.0;
  public static final double PUMP_EFFICIENCY = 0.6;
  /** Share of the compressor's work that goes into the air. */
  public static final double COMPRESSOR_EFFICIENCY = 0.45;
  /** The held conditions. */
  public static final double HELD_ATM = 1.0;
  public static final double HELD_C = 21.0;
  /** Litres of air a block of room holds. */
  public static final double LITRES_PER_BLOCK = 1_000.0;

  /** How often, in ticks, the room looks for water to pump. */
  private static final int WATER_CHECK_EVERY = 40;

  /** The room's air pressure in atmospheres; negative before it has ever been measured. */
  private double airAtm = -1.0;
  /** The part of this layer's drain already paid for. */
  private double progressJ;
  /** Litres of air accumulated under this layer. */
  private double layerAirL;
  /** The water found inside, waiting to be moved. */
  private final List<BlockPos> water = new ArrayList<>();
  private long nextWaterCheck;
  /** Water blocks moved out so far. */
  private long drained;
  /** Energy spent pumping water out. */
  private double pumpJ;

  public HabitatBlockEntity(BlockPos pos, BlockState state) {
    // The last argument is this controller's size figure, passed to the shared hull controller.
    super(PressureContent.HABITAT_ENTITY.get(), pos, state, 20_000_000L);
  }

  @Override
  public HullControllerBlock.Kind kind() {
    return HullControllerBlock.Kind.HABITAT;
  }

  @Override
  protected int maxBlocks() {
    return MAX_BLOCKS;
  }

  /** The pressure inside; the held pressure while it has not been measured yet. */
  @Override
  public double insideAtm() {
    // The unmeasured marker is never shown; callers see 1 atm until a first read.
    return airAtm < 0 ? HELD_ATM : airAtm;
  }

  public int waterLeft() {
    return water.size();
  }

  public long drained() {
    return drained;
  }

  public double pumpJoules() {
    return pumpJ;
  }

  /** Life support wants this many watts to keep the room breathable. */
  public double lifeSupportWatts() {
    return space == null ? LIFE_BASE_W : LIFE_BASE_W + LIFE_PER_BLOCK_W * space.volume();
  }

  @Override
  protected double extra(int i) {
    return switch (i) {
      case 0 -> water.size();
      // Reported in tenths of a watt; capped fields elsewhere keep the values small, as with
      // drained at 32,000.
      case 1 -> lifeSupportWatts() * 10.0;
      case 2 -> Math.min(32_000L, drained);
      default -> 0.0;
    };
  }

  /** How far the outside pressure is from the pressure the room is held at. */
  @Override
  protected double pressureDifference() {
    // Measured against 1 atm, not the room's current air, so it is the same whether the room is
    // dry or not.
    return Math.abs(outsideAtm() - HELD_ATM);
  }

  @Override
  protected void scanned() {
    water.clear();
    nextWaterCheck = 0;
    progressJ = 0;
  }

  /** Life support draws its watts every tick; a machine that loses them has stopped breathing. */
  @Override
  protected void work(ServerLevel level) {
    // A broken seal wins over everything else: the zone is released, the reading is forgotten so
    // the next seal starts fresh, and no power is drawn.
    Status problem = sealProblem();
    if (problem != null) {
      status = problem;
      releaseZone();
      airAtm = -1.0;
      power.run(0);
      return;
    }

    // Water is looked for at most once every 40 ticks; scanned() resets this to 0 so a rescan
    // looks at once.
    if (level.getGameTime() >= nextWaterCheck) {
      nextWaterCheck = level.getGameTime() + WATER_CHECK_EVERY;
      findWater(level);
    }

    // Measured lazily, after the first water check, so an unmeasured room's start depends on
    // whether water was found; -1 marks "never measured" and also follows a broken seal.
    if (airAtm < 0) {
      // First read: a room with water in it is at 1 atm whether anyone has looked; an empty room
      // is at whatever the column it is sitting in says.
      airAtm = water.isEmpty() ? Physics.airPressureAtm(worldPosition.getY() - 63) : HELD_ATM;
    }

    // Draining and pressurising each end the tick, so life support is only paid for, and the zone
    // only held, once the room is dry and at 1 atm.
    if (!water.isEmpty()) {
      drain(level);
      return;
    }
    if (Math.abs(airAtm - HELD_ATM) > 1e-4) {
      pressurize(level);
      return;
    }
    // Watts are paid per tick at 20 ticks a second; 100 blocks cost (5 + 25) / 20 = 1.5 J a tick.
    if (!pay(lifeSupportWatts() / 20.0)) {
      status = Status.NO_POWER;
      releaseZone();
      return;
    }
    status = Status.HOLDING;
    holdZone(HabitatBlockEntity::held);
  }

  /** The room's held air: 1 atm, 21 °C, no light, keeping the outside altitude and cover. */
  static Reading held(Reading r) {
    return new Reading(Reading.Medium.AIR, Physics.atmToKpa(HELD_ATM), HELD_C,
      Physics.atmToKpa(Physics.ppO2Atm(HELD_ATM)), 0.0, r.altitudeM(),
      Reading.LightZone.NONE, false, 0.0, r.coverM(), Reading.Trend.STEADY);
  }

  /** Refreshes the list of water blocks inside the room. */
  private void findWater(ServerLevel level) {
    water.clear();
    water.addAll(waterInside());
  }

  /**
   * One step toward pumping out the top wet layer; the room only holds its air once it is dry.
   */
  private void drain(ServerLevel level) {
    releaseZone();
    List<BlockPos> layer = topLayer(water);
    int y = layer.getFirst().getY();
    // Energy for the whole layer, priced at the outside pressure at that layer's height, so deeper
    // layers cost more.
    double needJ = layer.size() * GasWork.gameJ(GasWork.pumpRealJ(1.0, 1.0,
      outsideAtm(y)), PUMP_EFFICIENCY);
    // Air has to take the place of the water that is pumped out.
    double needAir = layer.size() * LITRES_PER_BLOCK;
    // Air is bought before the energy step and kept across ticks, so a part-filled layer keeps
    // what it already took.
    if (layerAirL < needAir) layerAirL += takeGas(needAir - layerAirL);

    // At most 400 W / 20 = 20 J a tick, and never more than what is left of this layer.
    double step = Math.min(PUMP_W / 20.0, Math.max(0.0, needJ - progressJ));
    if (!pay(step)) {
      status = Status.NO_POWER;
      return;
    }
    progressJ += step;
    pumpJ += step;
    // Energy is spent even while air is short; the layer waits until both are complete.
    if (layerAirL + 1e-6 < needAir) {
      status = Status.NO_AIR;
      return;
    }
    status = Status.DRAINING;
    // The small margin stops rounding from holding a layer back one extra tick.
    if (progressJ + 1e-9 < needJ) return;

    for (BlockPos p : layer) dry(level, p);
    drained += layer.size();
    // The next layer must not inherit this one's work; neither may it inherit the air paid for it.
    progressJ = 0;
    layerAirL = 0;
    // A drained layer leaves the room at the held pressure.
    airAtm = HELD_ATM;
    // Looks again at once, since drying changes the water list before the next timed check.
    findWater(level);
    setChanged();
  }

  /**
   * One step toward the held pressure. Over-pressure is dropped at once; with air outside, a
   * compressor pulls it in at an electric price, otherwise stored gas is let in.
   */
  private void pressurize(ServerLevel level) {
    releaseZone();
    // 100 blocks hold 100,000 L.
    double volumeL = space.volume() * LITRES_PER_BLOCK;
    if (airAtm > HELD_ATM) {
      // Over-pressure is simply vented.
      airAtm = HELD_ATM;
      status = Status.PRESSURIZING;
      power.run(0);
      return;
    }
    Reading outside = Environment.read(level, outside());
    if (outside.medium() == Reading.Medium.AIR) {
      // Compress outside air, as far as this tick's energy budget reaches.
      double p0 = outside.pressureAtm();
      // A fixed 20 J a tick for the compressor, matching the pump's 400 W.
      double budget = 20.0;
      // Intake pressure is capped at the room's own, so outside air above room pressure is not
      // counted as free work.
      double reach = GasWork.fillReach(volumeL, airAtm, HELD_ATM, Math.min(p0, airAtm), budget,
        COMPRESSOR_EFFICIENCY);
      double cost = GasWork.gameJ(GasWork.fillRealJ(volumeL, airAtm, reach, Math.min(p0, airAtm)),
        COMPRESSOR_EFFICIENCY);
      if (!pay(cost)) {
        status = Status.NO_POWER;
        return;
      }
      // Snaps to 1 atm when within 1e-6, so the hold check in work() is reached.
      airAtm = reach >= HELD_ATM - 1e-6 ? HELD_ATM : reach;
    } else {
      // No air outside: fill from stored gas instead.
      double need = (HELD_ATM - airAtm) * volumeL;
      // At most 2,000 L of gas a tick; with 100,000 L at 0.5 atm the need is 50,000 L, so 25
      // ticks.
      double took = takeGas(Math.min(need, 2000.0));
      power.run(0);
      if (took <= 0) {
        status = Status.NO_AIR;
        return;
      }
      airAtm = Math.min(HELD_ATM, airAtm + took / volumeL);
      // Snaps within the same 1e-4 tolerance that work() uses to decide whether to pressurise.
      if (HELD_ATM - airAtm < 1e-4) airAtm = HELD_ATM;
    }
    status = Status.PRESSURIZING;
  }

  @Override
  public List<OpSpec> ops() {
    return List.of(
      OpSpec.of("status", "The habitat: {status, sealed, volume, inside_atm, outside_atm, "
        + "hull_rating_atm, water_left, life_support_w, watts, gas, ...}."),
      OpSpec.of("rescan", "Looks at the hull again now (it also does whenever a wall near it changes).")
    );
  }

  @Override
  public Object call(String op, List<Object> args) {
    return switch (op) {
      case "status" -> {
        java.util.Map<String, Object> m = commonStatus();
        m.put("water_left", (double) water.size());
        m.put("life_support_w", lifeSupportWatts());
        m.put("drained", (double) drained);
        m.put("pump_j", pumpJ);
        m.put("holding", holding());
        yield m;
      }
      case "rescan" -> {
        rescan();
        yield call("status", List.of());
      }
      // No argument renames to the empty string.
      case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
      default -> throw new DeviceException("the habitat has no operation '" + op + "'");
    };
  }

  @Override
  protected void saveAdditional(ValueOutput out) {
    super.saveAdditional(out);
    out.putDouble("air_atm", airAtm);
    out.putDouble("progress_j", progressJ);
    out.putDouble("layer_air_l", layerAirL);
    out.putLong("drained", drained);
    out.putDouble("pump_j", pumpJ);
  }

  @Override
  protected void loadAdditional(ValueInput in) {
    super.loadAdditional(in);
    // A missing key loads as unmeasured; the other counters are clamped so a bad save cannot go
    // negative.
    airAtm = in.getDoubleOr("air_atm", -1.0);
    progressJ = Math.max(0, in.getDoubleOr("progress_j", 0.0));
    layerAirL = Math.max(0, in.getDoubleOr("layer_air_l", 0.0));
    drained = Math.max(0, in.getLongOr("drained", 0));
    pumpJ = Math.max(0, in.getDoubleOr("pump_j", 0.0));
  }

}

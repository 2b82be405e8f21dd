package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.ElectricSupply;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/// A battery bank node: stores energy in watt-ticks and records its last charge/discharge
///     flow for the clients' readouts.
public final class Bank extends Node {
  static final byte TYPE = 7;
  /// A bank counts as flowing for this many ticks after its last recorded flow.
  public static final int FLOW_TICKS = 8;

  /// Stored energy in watt-ticks.
  long stored;
  /**
   * Long.MIN_VALUE means no flow was ever recorded; flowing checks for it first, because tick
   * minus MIN_VALUE would overflow.
   */
  long flowTick = Long.MIN_VALUE;
  /// Last recorded flow's operating point, kept for the clients' readouts.
  boolean charging;
  int flowMillivolts;
  int flowMilliamps;
  long flowMilliwatts;

  public Bank(long key) {
    super(key);
  }

  /// Sets the initial charge, clamped to the capacity; only allowed before the bank joins a site.
  public Bank chargedWt(long wt) {
    if (site != null) {
      throw new IllegalStateException("use an action once the bank is in a site");
    }
    // Negative input becomes 0 and anything over capacity becomes 4,000,000,000, so a caller can
    // never build an overfull bank.
    stored = Math.clamp(wt, 0, capacityWt());
    return this;
  }

  /// The bank's capacity in watt-ticks.
  public static long capacityWt() {
    return 4000000000L;
  }

  public long storedWt() {
    return stored;
  }

  public long storedMillijoules() {
    // Dividing by 20 converts watt-ticks to millijoules, at twenty ticks per second; 40 watt-ticks
    // gives 2. Integer division drops the remainder.
    return stored / 20;
  }

  /// Whether the bank recorded a flow within the last [#FLOW_TICKS] ticks before `tick`.
  public boolean flowing(long tick) {
    // The window includes the bound: with a flow recorded at tick 100, the bank still counts as
    // flowing at tick 108 but not at tick 109.
    return flowTick != Long.MIN_VALUE && tick - flowTick <= FLOW_TICKS;
  }

  public boolean charging() {
    return charging;
  }

  public long flowTick() {
    return flowTick;
  }

  public int flowMillivolts() {
    return flowMillivolts;
  }

  public int flowMilliamps() {
    return flowMilliamps;
  }

  public long flowMilliwatts() {
    return flowMilliwatts;
  }

  com.melnevex.tech.electricity.PowerNet.Storage storage() {
    return com.melnevex.tech.electricity.PowerNet.batteryBank(key, stored);
  }

  void absorb(com.melnevex.tech.electricity.PowerNet.Storage after) {
    long before = stored;
    // The new charge is taken from the power net's result, and the difference goes to the ledger,
    // negative when the bank discharged, so ledger totals follow every change.
    stored = after.store().milliwattTicks();
    ledger().energyStored(stored - before);
  }

  /// Records the tick's discharge/charge operating point for the clients' readouts,
  ///     refreshed while power moves so the indicator fades once the bank goes quiet.
  void flow(ElectricSupply supply, boolean charge, long tick) {
    flowTick = tick;
    charging = charge;
    flowMillivolts = supply.millivolts();
    flowMilliamps = supply.milliamps();
    // A negative supply reading is recorded as 0, so the readout never shows negative power;
    // direction is carried by charging instead.
    flowMilliwatts = Math.max(0, supply.milliwatts());
  }

  @Override
  long energyWt() {
    return stored;
  }

  @Override
  long energyCapacityWt() {
    return capacityWt();
  }

  @Override
  byte type() {
    return TYPE;
  }

  @Override
  void writeState(DataOutput out) throws IOException {
    out.writeLong(stored);
    out.writeLong(flowTick);
    out.writeBoolean(charging);
    out.writeInt(flowMillivolts);
    out.writeInt(flowMilliamps);
    out.writeLong(flowMilliwatts);
  }

  @Override
  void readState(DataInput in) throws IOException {
    stored = in.readLong();
    flowTick = in.readLong();
    charging = in.readBoolean();
    flowMillivolts = in.readInt();
    flowMilliamps = in.readInt();
    flowMilliwatts = in.readLong();
  }
}

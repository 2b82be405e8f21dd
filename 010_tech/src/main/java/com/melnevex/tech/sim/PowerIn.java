package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.ElectricSupply;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The powered-link register: the last delivered rate, served from {@link #supply} while its
 * window is fresh on a windowed net and 0 after.
 */
final class PowerIn {
  /** How many ticks a delivery reads as fresh. */
  static final int WINDOW = 5;

  long milliwatts;
  int millivolts;
  int milliamps;
  int window;
  /** Remaining live ticks of the current delivery. */
  int live;

  /**
   * The rate a tick at {@code at} serves. A non-windowed net answers directly; a windowed one
   * only while the last delivery is fresh.
   */
  long supply(Site site, long key, long at) {
    if (!site.power.windowed()) return site.power.supplyMilliwatts(key, at);
    // A windowed net serves the recorded rate only while the window lasts, then 0.
    return window > 0 ? milliwatts : 0;
  }

  /** Ticks this register serves the same rate, or Long.MAX_VALUE when unbounded. */
  long steady(Site site) {
    // Unbounded on a non-windowed net or once the window has run out.
    return site.power.windowed() && window > 0 ? window : Long.MAX_VALUE;
  }

  /** Age the window and live counters across {@code n} passed ticks. */
  void pass(long n) {
    // Clamped at 0 so a long pass cannot go negative.
    if (window > 0) window = (int) Math.max(0, window - n);
    if (live > 0) live = (int) Math.max(0, live - n);
  }

  /** Record a delivery, fresh for {@link #WINDOW} ticks and live for {@code liveTicks}. */
  void deliver(ElectricSupply supply, int liveTicks) {
    // Only a delivery with both voltage and current positive opens the window.
    boolean on = supply.millivolts() > 0 && supply.milliamps() > 0;
    millivolts = supply.millivolts();
    milliamps = supply.milliamps();
    // Multiplied as long to avoid int overflow; for example 12000 mV by 500 mA gives 6000 mW.
    milliwatts = (long) supply.millivolts() * supply.milliamps() / 1000;
    window = on ? WINDOW : 0;
    live = on ? liveTicks : 0;
  }

  /** Adopt another register's state. */
  void copyFrom(PowerIn other) {
    milliwatts = other.milliwatts;
    millivolts = other.millivolts;
    milliamps = other.milliamps;
    window = other.window;
    live = other.live;
  }

  void write(DataOutput out) throws IOException {
    out.writeLong(milliwatts);
    out.writeInt(millivolts);
    out.writeInt(milliamps);
    // Written as single bytes; counts above 127 would read back negative.
    out.writeByte(window);
    out.writeByte(live);
  }

  void read(DataInput in) throws IOException {
    milliwatts = in.readLong();
    millivolts = in.readInt();
    milliamps = in.readInt();
    window = in.readByte();
    live = in.readByte();
  }
}

package com.melnevex.tech.sim;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/// A power net with a fixed supply per load: the default, unless a per-load override is set.
///     The supply never changes on its own.
public final class ConstantPowerNet implements PowerNet {
  static final byte TYPE = 1;

  /// Supply for loads without a `setSupply` override.
  private long defaultMilliwatts;
  private final Long2LongOpenHashMap perLoad = new Long2LongOpenHashMap();

  public ConstantPowerNet(long defaultMilliwatts) {
    this.defaultMilliwatts = defaultMilliwatts;
  }

  @Override
  public long supplyMilliwatts(long key, long tick) {
    return perLoad.getOrDefault(key, defaultMilliwatts);
  }

  @Override
  public long nextChange(long tick) {
    // MAX_VALUE signals that supply never changes on its own, so callers never need to schedule a
    // recheck.
    return Long.MAX_VALUE;
  }

  /// Overrides the supply for one load; negative values clamp to zero.
  @Override
  public void setSupply(long key, long milliwatts) {
    // Overrides persist until replaced, and there is no way to remove one and fall back to the
    // default.
    perLoad.put(key, Math.max(0, milliwatts));
  }

  @Override
  public byte type() {
    return TYPE;
  }

  @Override
  public void write(DataOutput out) throws IOException {
    out.writeLong(defaultMilliwatts);
    long[] keys = perLoad.keySet().toLongArray();
    // Keys are sorted so the same state always writes the same bytes, whatever the hash map's
    // iteration order.
    Arrays.sort(keys);
    out.writeInt(keys.length);
    for (long key : keys) {
      out.writeLong(key);
      out.writeLong(perLoad.get(key));
    }
  }

  @Override
  public void read(DataInput in) throws IOException {
    defaultMilliwatts = in.readLong();
    // Earlier overrides are cleared first, so loading replaces state instead of merging with it.
    perLoad.clear();
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      perLoad.put(in.readLong(), in.readLong());
    }
  }
}

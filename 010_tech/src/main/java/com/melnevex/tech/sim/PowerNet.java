package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The power model a site runs. {@link #supplyMilliwatts} asks, at tick {@code t}, how much a key
 * is supplied.
 */
public interface PowerNet {
  /** Supply milliwatts delivered to the key at tick {@code t}. */
  long supplyMilliwatts(long key, long t);

  /** The next tick after {@code t} at which the supply changes. */
  long nextChange(long t);

  /** Set the supply for a key. */
  void setSupply(long key, long milliwatts);

  byte type();

  void write(DataOutput out) throws IOException;

  void read(DataInput in) throws IOException;

  /** Whether power is carried by timed deliveries rather than offered continuously. */
  default boolean windowed() {
    return false;
  }

  /** Notified of a supply change at a tick. */
  default void changed(Site site, long t) {}

  /** Notified of the site's next timed event. */
  default void onEvent(Site site, long t) {}

  /** Deserializes a net by its type byte. */
  static PowerNet create(byte type) throws IOException {
    // Type 1 restores with zero supply; read() fills in its state afterwards.
    if (type == 1) return new ConstantPowerNet(0);
    if (type == 2) return new WireNet();
    throw new IOException("unknown power net type " + type);
  }
}

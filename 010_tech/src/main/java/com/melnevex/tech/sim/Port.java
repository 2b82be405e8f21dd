package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/** A peripheral slot array, reachable as an inventory only while available. */
public final class Port extends Node implements Inventory {
  /**
   * Serializer tag read back by the site when restoring nodes.
   */
  static final byte TYPE = 2;
  final SlotArray slots;
  boolean available;

  public Port(long key, int size, boolean available) {
    super(key);
    this.slots = new SlotArray(size);
    this.available = available;
  }

  public Port with(int slot, String item, int count) {
    // Once in a site, direct writes would bypass the ledger and sync bookkeeping.
    if (site != null) throw new IllegalStateException("use an action once the port is in a site");
    slots.set(slot, item, count);
    return this;
  }

  public boolean available() {
    return available;
  }

  @Override
  public int size() {
    return slots.size();
  }

  @Override
  public @Nullable String item(int slot) {
    return slots.item(slot);
  }

  @Override
  public int count(int slot) {
    return slots.count(slot);
  }

  @Override
  public int capacity(int slot, String item) {
    // Capacity depends only on the item, not the slot.
    return catalog().slotCapacity(item);
  }

  @Override
  public boolean canInsert(int slot, String item) {
    return true;
  }

  @Override
  public boolean canExtract(int slot) {
    return true;
  }

  @Override
  public void set(int slot, @Nullable String item, int count) {
    slots.set(slot, item, count);
  }

  @Override
  @Nullable Inventory inventory() {
    // An unavailable port keeps its slots but is unreachable as an inventory.
    return available ? this : null;
  }

  @Override
  SlotArray slots() {
    return slots;
  }

  // a port holds nothing the item ledger claims
  @Override
  void bookHoldings(Ledger ledger) {}

  @Override
  void unbookHoldings(Ledger ledger) {}

  @Override
  byte type() {
    return TYPE;
  }

  @Override
  void writeState(DataOutput out) throws IOException {
    // Availability is written before the slots; readState must keep this order.
    out.writeBoolean(available);
    slots.write(out);
  }

  @Override
  void readState(DataInput in) throws IOException {
    available = in.readBoolean();
    slots.read(in);
  }
}

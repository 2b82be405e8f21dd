/*
 * A general-purpose storage node that holds items in a SlotArray with no per-slot restrictions.
 * Contents can be preset through with() only while the buffer is outside a site. After that,
 * changes go through set(), which is called via the Inventory interface. Each slot's limit depends
 * only on the item, taken from the catalog of the buffer's site. Saving and loading delegate
 * entirely to the slot array.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/// A plain inventory node: every slot accepts and yields any item, up to the catalog's
///     slot capacity.
public final class Buffer extends Node implements Inventory {
  static final byte TYPE = 1;

  final SlotArray slots;

  public Buffer(long key, int size) {
    super(key);
    slots = new SlotArray(size);
  }

  public Buffer with(int slot, String item, int count) {
    // Presetting is refused once the buffer belongs to a site, so site state only changes through
    // actions.
    if (site != null) {
      throw new IllegalStateException("use an action once the buffer is in a site");
    }
    slots.set(slot, item, count);
    return this;
  }

  /// A copy of the slots sharing this buffer's site, for trial moves that must not
  ///     touch the original.
  Buffer scratch() {
    // The copy is filled slot by slot, so trial inserts and extracts on it leave this buffer's
    // contents untouched.
    Buffer copy = new Buffer(key, slots.size());
    for (int i = 0; i < slots.size(); i++) {
      copy.slots.set(i, slots.item(i), slots.count(i));
    }
    // The copy takes the same site, so catalog() and capacity lookups on it answer exactly as they
    // do for the original.
    copy.site = site;
    return copy;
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
    // The slot index is ignored. For example, an item with maxStack 64 gets 64 in any slot, while
    // one reporting 128 is capped at 99.
    return catalog().slotCapacity(item);
  }

  @Override
  public boolean canInsert(int slot, String item) {
    // No item or slot filter applies, so anything may go into any slot, limited only by capacity.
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
    return this;
  }

  @Override
  SlotArray slots() {
    return slots;
  }

  @Override
  byte type() {
    return TYPE;
  }

  @Override
  void writeState(DataOutput out) throws IOException {
    slots.write(out);
  }

  @Override
  void readState(DataInput in) throws IOException {
    slots.read(in);
  }
}

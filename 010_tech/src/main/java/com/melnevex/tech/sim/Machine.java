package com.melnevex.tech.sim;

import org.jspecify.annotations.Nullable;

/**
 * A working node with slots: it changes its own contents over time (a process finishing, fuel
 * burning), so a controller watching it asks {@link #nextVisibleChange} when to look again.
 */
public abstract sealed class Machine extends Node implements Inventory permits Former, Furnace, Lab {

  Machine(long key) {
    super(key);
  }

  @Override
  @Nullable Inventory inventory() {
    return this;
  }

  /** The machine's slots, as {@link #slots} holds them; a machine may say otherwise. */
  @Override
  public int size() {
    // Every accessor goes through slots(), so a subclass that returns other slots changes them all
    // together.
    return slots().size();
  }

  @Override
  public @Nullable String item(int slot) {
    return slots().item(slot);
  }

  @Override
  public int count(int slot) {
    return slots().count(slot);
  }

  /** As many as the catalog lets one slot hold of the item. */
  @Override
  public int capacity(int slot, String item) {
    // The capacity depends only on the item, not on which slot it is in.
    return catalog().slotCapacity(item);
  }

  @Override
  public void set(int slot, @Nullable String item, int count) {
    slots().set(slot, item, count);
  }

  /**
   * The tick at which this machine's slots next change on their own, seen from its settled
   * state; {@link Long#MAX_VALUE} when nothing will change without outside help.
   */
  abstract long nextVisibleChange();
}

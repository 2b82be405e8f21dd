package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import org.jspecify.annotations.Nullable;

/** A block in the simulated site. */
public abstract sealed class Node permits Buffer, Port, Machine, Controller, Generator, Bank {
  /**
   * Keys order nodes within a tick; syncBefore compares them.
   */
  final long key;
  /** The tick this node's state has been settled to. */
  long synced;
  int gen;

  /** Controllers watching this node. */
  final ArrayList<Controller> watchers = new ArrayList<>(2);
  /** Owning site, or null while the node is not in one. */
  Site site;

  Node(long key) {
    this.key = key;
  }

  public final long key() {
    return key;
  }

  public final @Nullable Site site() {
    return site;
  }

  /** Raise the synced tick without ever lowering it. */
  void syncTo(long tick) {
    // A lower tick is ignored, so settle results arriving out of order cannot move the node back
    // in time.
    if (tick > synced) synced = tick;
  }

  /**
   * Adopt a settle result, consuming this tick's own slot when this node's key orders before
   * {@code before}.
   */
  final void syncBefore(long tick, long before) {
    // A node keyed below the reference has already had its turn in this tick, so it is marked
    // settled through tick + 1; others stay at tick so their turn still runs.
    syncTo(key < before ? tick + 1 : tick);
  }

  /** Record a tick that wrote this node directly, consuming the tick's own slot. */
  void referenceTick(long tick) {
    // Unlike syncTo this overwrites, so it can lower synced.
    synced = tick + 1;
  }

  /** Slot holdings, or null for nodes without them. */
  @Nullable Inventory inventory() {
    return null;
  }

  @Nullable SlotArray slots() {
    return null;
  }

  /** The energy store, or null for energy-less nodes. */
  @Nullable PoweredStore store() {
    return null;
  }

  /** Stored energy for the ledger: 0 for a node without a store. */
  long energyWt() {
    PoweredStore s = store();
    return s == null ? 0 : s.storedWt();
  }

  long energyCapacityWt() {
    PoweredStore s = store();
    return s == null ? 0 : s.capacityWt();
  }

  /** Stored heat for the ledger: 0 for heatless nodes. */
  long heat() {
    return 0;
  }

  /** Book this node's current holdings into a ledger. Ports hold no claimed items. */
  void bookHoldings(Ledger ledger) {
    SlotArray s = slots();
    // Ports are skipped because their contents are not counted as placed items.
    if (s != null && !(this instanceof Port)) {
      for (int i = 0; i < s.size(); i++) {
        String item = s.item(i);
        // Index 0 books items in; unbookHoldings uses index 1 for the matching withdrawal.
        if (item != null) ledger.item(item, 0, s.count(i));
      }
    }
    ledger.energyPlaced(energyWt());
    ledger.heatPlaced(heat());
  }

  /** Withdraw this node's current holdings from a ledger; the inverse of {@link #bookHoldings}. */
  void unbookHoldings(Ledger ledger) {
    SlotArray s = slots();
    if (s != null && !(this instanceof Port)) {
      for (int i = 0; i < s.size(); i++) {
        String item = s.item(i);
        if (item != null) ledger.item(item, 1, s.count(i));
      }
    }
    ledger.energyPlaced(-energyWt());
    ledger.heatPlaced(-heat());
  }

  /** Serializer tag and state methods; the key is written separately. */
  abstract byte type();

  abstract void writeState(DataOutput out) throws IOException;

  abstract void readState(DataInput in) throws IOException;

  Catalog catalog() {
    // Only valid while the node is in a site; site is null otherwise.
    return site.catalog;
  }

  Ledger ledger() {
    return site.ledger;
  }
}

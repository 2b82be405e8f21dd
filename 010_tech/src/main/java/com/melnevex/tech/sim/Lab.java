package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * An electronics lab node: the blueprint it is set to make, its parts slots and an energy store
 * in watt-ticks. Parts go in through routes; the finished board is taken from the output slot.
 * A blueprint is made only once every part it lists is present and the store holds its cost.
 */
public final class Lab extends Machine {
  static final byte TYPE = 8;
  /** Parts slots, then the output slot last. */
  public static final int PARTS = 6;
  public static final int OUTPUT = PARTS;
  /** Energy one fabrication costs, in watt-ticks (2,000 mJ). */
  public static final long COST_WT = 2_000L * 20L;

  /**
   * Slots 0 to 5 hold parts and slot 6 is the output, seven in all.
   */
  final SlotArray slots = new SlotArray(PARTS + 1);
  /** The selected blueprint's id; empty when none is selected. */
  String blueprint = "";
  /** Stored energy in watt-ticks. */
  long stored;

  public Lab(long key) {
    super(key);
  }

  /** Select the blueprint to make; the empty id deselects. */
  void select(String id) {
    // A null id is stored as the empty id, so blueprint is never null and selected() can test
    // isEmpty().
    blueprint = id == null ? "" : id;
  }

  private Catalog.@Nullable LabBlueprint selected() {
    return blueprint.isEmpty() ? null : catalog().blueprint(blueprint);
  }

  /** Whether every part of the blueprint is in the parts slots, the output has room and the cost is stored. */
  private boolean ready(Catalog.LabBlueprint b) {
    // The cost is checked first, so an unpowered lab skips the parts scan.
    if (stored < COST_WT) return false;
    for (var part : b.parts().entrySet()) {
      if (held(part.getKey()) < part.getValue()) return false;
    }
    int out = slots.count(OUTPUT);
    // Parsed as out == 0 || (same item && room left). An empty output always has room; a filled
    // one must hold the blueprint's own output below its slot capacity.
    return out == 0 || b.output().equals(slots.item(OUTPUT)) && out < catalog().slotCapacity(b.output());
  }

  private int held(String item) {
    int n = 0;
    // Counts across every parts slot, so a part split over slots, say 3 + 2, meets a need of 5.
    for (int i = 0; i < PARTS; i++) if (item.equals(slots.item(i))) n += slots.count(i);
    return n;
  }

  /**
   * Make one of the selected blueprint when ready: the parts and the cost are spent. False, with
   * nothing spent, when nothing is selected or it is not ready.
   */
  private boolean make() {
    Catalog.LabBlueprint b = selected();
    // ready() has already checked every part, so the loop below always finds enough and nothing is
    // spent on a partial fabrication.
    if (b == null || !ready(b)) return false;
    for (var part : b.parts().entrySet()) {
      int left = part.getValue();
      // Takes from the lowest slots first until the need is met.
      for (int i = 0; i < PARTS && left > 0; i++) {
        if (!part.getKey().equals(slots.item(i))) continue;
        int n = Math.min(left, slots.count(i));
        slots.shrink(i, n);
        left -= n;
      }
      // Booked as CONSUMED (3) at the listed amount; the board is booked as PRODUCED (2) and the
      // cost as drawn energy, so the books match the slots after each board.
      ledger().item(part.getKey(), 3, part.getValue());
    }
    slots.grow(OUTPUT, b.output(), 1);
    ledger().item(b.output(), 2, 1);
    stored -= COST_WT;
    ledger().energy(0, COST_WT, 0);
    return true;
  }

  @Override
  void referenceTick(long tick) {
    make();
    // One reference step covers exactly one tick, so the lab is settled up to the next tick.
    synced = tick + 1;
  }

  @Override
  void syncTo(long tick) {
    // A lab makes at most one board per tick and only from what it holds: one board per settle
    // step, the same as the reference stepper gives over the same span.
    while (synced < tick) {
      // Once a board cannot be made, nothing changes until something outside does, so the rest of
      // the span is skipped in one jump.
      if (!make()) {
        synced = tick;
        return;
      }
      synced++;
    }
  }

  @Override
  long nextVisibleChange() {
    Catalog.LabBlueprint b = selected();
    // When ready, the next board comes at the very next settle step; otherwise nothing changes on
    // its own.
    return b != null && ready(b) ? synced : Long.MAX_VALUE;
  }

  @Override
  public boolean canInsert(int slot, String item) {
    Catalog.LabBlueprint b = selected();
    // Parts slots only. With no blueprint selected any item is accepted; with one, only its listed
    // parts.
    return slot < PARTS && (b == null || b.parts().containsKey(item));
  }

  @Override
  public boolean canExtract(int slot) {
    // Only finished boards come out; parts cannot be taken back out through routes.
    return slot == OUTPUT;
  }

  @Override
  public boolean fillable(int slot) {
    return slot < PARTS;
  }

  @Override
  SlotArray slots() {
    return slots;
  }

  @Override
  long energyWt() {
    return stored;
  }

  @Override
  long energyCapacityWt() {
    // 96,000 × 20 = 1,920,000 watt-ticks, enough for 48 boards at COST_WT.
    return 96_000L * 20L;
  }

  @Override
  byte type() {
    return TYPE;
  }

  @Override
  void writeState(DataOutput out) throws IOException {
    // Field order here must match readState.
    out.writeUTF(blueprint);
    out.writeLong(stored);
    slots.write(out);
  }

  @Override
  void readState(DataInput in) throws IOException {
    blueprint = in.readUTF();
    stored = in.readLong();
    slots.read(in);
  }
}

package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

/// A coal generator node: one fuel slot, the burn left in the lump that is lit, and an energy
///     store in watt-ticks. A {@link WireNet} runs it: {@link #source} states it to the power net
///     and {@link #absorb} takes the net's result back, booking every change in the ledger.
public final class Generator extends Node implements Inventory {
  static final byte TYPE = 6;
  /// The only slot: fuel waiting to be lit.
  public static final int FUEL = 0;

  final SlotArray slots = new SlotArray(1);
  /// Stored energy in watt-ticks.
  long stored;
  /// Ticks left in the lump that is burning; 0 when unlit.
  int burnTicks;

  public Generator(long key) {
    super(key);
  }

  /// Loads the fuel slot; only allowed before the generator joins a site.
  public Generator with(String item, int count) {
    // Once in a site the fuel changes only through actions; calling this throws.
    if (site != null) {
      throw new IllegalStateException("use an action once the generator is in a site");
    }
    slots.set(FUEL, item, count);
    return this;
  }

  /// The store's capacity in watt-ticks: the 96,000 mJ of a coal generator.
  public static long capacityWt() {
    // 96,000 × 20 = 1,920,000 watt-ticks.
    return 96_000L * 20L;
  }

  public long storedWt() {
    return stored;
  }

  /// Ticks one item of the fuel in the slot burns for; 0 when the slot holds nothing that burns.
  int itemTicks() {
    String fuel = slots.item(FUEL);
    return fuel == null ? 0 : catalog().generatorFuelTicks(fuel);
  }

  /// This generator as the power net sees it.
  com.melnevex.tech.electricity.PowerNet.Source source() {
    int perItem = itemTicks();
    // Fuel that does not burn is not offered to the net: it stays in the slot untouched.
    int items = perItem > 0 ? slots.count(FUEL) : 0;
    return com.melnevex.tech.electricity.PowerNet.coalGenerator(key, stored, burnTicks, perItem, items);
  }

  /// Takes the net's state after a delivery: stored energy, the burn left and the lumps lit.
  void absorb(com.melnevex.tech.electricity.PowerNet.Source after) {
    long before = stored;
    stored = after.store().milliwattTicks();
    // The ledger gets the signed change; it is negative when the net drew more than the store
    // gained.
    ledger().energyStored(stored - before);
    // Only a burner result updates the slot and the burn; otherwise the store alone is taken back.
    if (after.fuel() instanceof com.melnevex.tech.electricity.PowerNet.Burner burner) {
      int perItem = itemTicks();
      // Counts the slot as source() offered it: fuel that does not burn counts as 0, so none of it
      // is ever taken as lit.
      int had = perItem > 0 ? slots.count(FUEL) : 0;
      // Lumps lit are those offered less those the net left: 5 offered and 3 left gives 2 lit. The
      // result never goes below 0.
      int lit = Math.max(0, had - burner.items());
      if (lit > 0) {
        String fuel = slots.item(FUEL);
        slots.shrink(FUEL, lit);
        ledger().item(fuel, 3, lit);
        ledger().heatLit((long) lit * perItem);
      }
      // What burned is the old burn plus every lump lit, less what is left burning.
      ledger().heatBurned(burnTicks + (long) lit * perItem - burner.burnTicks());
      burnTicks = burner.burnTicks();
    }
  }

  @Override
  public int size() {
    return 1;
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
    return catalog().slotCapacity(item);
  }

  @Override
  public boolean canInsert(int slot, String item) {
    // Only items with generator fuel ticks above 0 may go in.
    return catalog().generatorFuelTicks(item) > 0;
  }

  @Override
  public boolean canExtract(int slot) {
    // Nothing is ever taken out of the fuel slot through this inventory.
    return false;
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
  long energyWt() {
    return stored;
  }

  @Override
  long energyCapacityWt() {
    return capacityWt();
  }

  @Override
  long heat() {
    return burnTicks;
  }

  @Override
  byte type() {
    return TYPE;
  }

  @Override
  void writeState(DataOutput out) throws IOException {
    // The order here (stored, burnTicks, slot) must match readState.
    out.writeLong(stored);
    out.writeInt(burnTicks);
    slots.write(out);
  }

  @Override
  void readState(DataInput in) throws IOException {
    stored = in.readLong();
    burnTicks = in.readInt();
    slots.read(in);
  }
}

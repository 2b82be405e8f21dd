package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The site's books. Every item, watt-tick and fuel tick that enters, leaves or changes form is
 * booked here, so {@link #verify} can check that what the nodes hold is exactly what the books
 * say they should.
 *
 * <p>Items are booked per item under six kinds: 0 placed (put in by a player or a joining
 * node), 1 taken (taken out or leaving with its node), 2 produced by a process, 3 consumed by
 * one, 4 imported from a port, 5 exported to a port. Ports themselves are outside the books.
 */
public final class Ledger {
  public static final int PLACED = 0;
  public static final int TAKEN = 1;
  public static final int PRODUCED = 2;
  public static final int CONSUMED = 3;
  public static final int IMPORTED = 4;
  public static final int EXPORTED = 5;
  private static final int KINDS = 6;

  /** Sorted so the written form, and with it the site hash, never depends on insertion order. */
  private final TreeMap<String, long[]> items = new TreeMap<>();

  /** Energy put in or taken out directly (joining nodes, SetStored), in watt-ticks. */
  long energyPlaced;
  /** Energy the powered stores took in, drew for work, and were offered. */
  long energyIn;
  long energyDrawn;
  long energyOffered;
  /** Change of the stores a wire net runs (generators, banks). */
  long energyStored;
  /** The wire nets' own books, summed over every delivery. */
  long generated;
  long delivered;
  long wireStored;
  long wireLoss;
  long overflow;
  long unpaid;
  /** Fuel ticks placed with nodes, lit, and burned. */
  long heatPlaced;
  long heatLit;
  long heatBurned;

  public Ledger() {}

  /** Book {@code n} of {@code item} under {@code kind} (see the class notes). */
  void item(String item, int kind, long n) {
    // A zero booking makes no entry, so the written books gain no all-zero rows from it.
    if (n == 0) return;
    // The kind indexes the six-slot array, so it must lie in 0 to 5.
    items.computeIfAbsent(item, k -> new long[KINDS])[kind] += n;
  }

  /** A powered store took in {@code in} gross, drew {@code drawn} for work, and was offered {@code offered}. */
  void energy(long in, long drawn, long offered) {
    energyIn += in;
    energyDrawn += drawn;
    energyOffered += offered;
  }

  void energyPlaced(long wt) {
    energyPlaced += wt;
  }

  void energyStored(long wt) {
    energyStored += wt;
  }

  void wire(long generated, long delivered, long stored, long wireLoss, long overflow, long unpaid) {
    this.generated += generated;
    this.delivered += delivered;
    this.wireStored += stored;
    this.wireLoss += wireLoss;
    this.overflow += overflow;
    this.unpaid += unpaid;
  }

  void heatPlaced(long ticks) {
    heatPlaced += ticks;
  }

  void heatLit(long ticks) {
    heatLit += ticks;
  }

  void heatBurned(long ticks) {
    heatBurned += ticks;
  }

  /** What the books say the site's nodes hold of {@code item}. */
  public long expected(String item) {
    long[] k = items.get(item);
    // Additions are placed, produced and imported; subtractions are taken, consumed and exported.
    // An item never booked expects 0.
    return k == null ? 0 : k[PLACED] - k[TAKEN] + k[PRODUCED] - k[CONSUMED] + k[IMPORTED] - k[EXPORTED];
  }

  /** What the books say the site's nodes hold in energy, in watt-ticks. */
  public long expectedEnergy() {
    // The offered amount plays no part in what the stores hold.
    return energyPlaced + energyIn - energyDrawn + energyStored;
  }

  /** Fuel ticks the books say are still burning. */
  public long expectedHeat() {
    // Fuel ticks lit add to what is burning; burned ticks take away.
    return heatPlaced + heatLit - heatBurned;
  }

  /**
   * Check the books against the site's nodes; throws when anything is unaccounted for. Nodes are
   * read where they stand: each books its own changes as it settles, so a lagging node and its
   * books agree, and a check never moves the simulation.
   */
  public void verify(Site site) {
    Map<String, Long> held = new TreeMap<>();
    long energy = 0;
    long heat = 0;
    for (Node n : site.nodes()) {
      SlotArray s = n.slots();
      // Ports are outside the books, so their slots are not counted; their energy and heat still
      // are, below.
      if (s != null && !(n instanceof Port)) {
        for (int i = 0; i < s.size(); i++) {
          String item = s.item(i);
          if (item != null) held.merge(item, (long) s.count(i), Long::sum);
        }
      }
      energy += n.energyWt();
      heat += n.heat();
    }
    // Items booked but no longer held anywhere are still checked, against a holding of 0.
    for (String item : items.keySet()) held.putIfAbsent(item, 0L);
    for (var e : held.entrySet()) {
      long want = expected(e.getKey());
      if (e.getValue() != want) {
        throw new IllegalStateException("site " + site.id() + " holds " + e.getValue() + " " + e.getKey()
            + " but the ledger books " + want);
      }
    }
    if (energy != expectedEnergy()) {
      throw new IllegalStateException("site " + site.id() + " holds " + energy + " Wt but the ledger books "
          + expectedEnergy());
    }
    if (heat != expectedHeat()) {
      throw new IllegalStateException("site " + site.id() + " has " + heat + " fuel ticks burning but the ledger books "
          + expectedHeat());
    }
    // Every watt-tick a net generated or left unpaid must show up as delivered, stored, lost or
    // overflow.
    long imbalance = generated + unpaid - delivered - wireStored - wireLoss - overflow;
    if (imbalance != 0) {
      throw new IllegalStateException("site " + site.id() + " power books are off by " + imbalance + " mWt");
    }
    // What the nets say they stored must equal what the stores they run booked as changed.
    if (wireStored != energyStored) {
      throw new IllegalStateException("site " + site.id() + " wire stores changed by " + energyStored
          + " but the net booked " + wireStored);
    }
  }

  Ledger copy() {
    Ledger c = new Ledger();
    // Adding this ledger once into an empty one yields a deep copy: every item row gets its own
    // array.
    c.add(this, 1);
    return c;
  }

  /** Add {@code q} times the change from {@code before} to {@code after}: a period jump of q periods. */
  void addPeriods(Ledger before, Ledger after, long q) {
    // q * (after - before) = q * after - q * before, exactly so in wrapping long arithmetic.
    add(after, q);
    // Wrapping overflow cancels out, so the result is exact even if a partial product wraps.
    add(before, -q);
  }

  private void add(Ledger o, long k) {
    for (var e : o.items.entrySet()) {
      long[] mine = items.computeIfAbsent(e.getKey(), x -> new long[KINDS]);
      // A k of -1 subtracts a ledger, so the same routine serves both copying and differencing.
      for (int i = 0; i < KINDS; i++) mine[i] += e.getValue()[i] * k;
    }
    energyPlaced += o.energyPlaced * k;
    energyIn += o.energyIn * k;
    energyDrawn += o.energyDrawn * k;
    energyOffered += o.energyOffered * k;
    energyStored += o.energyStored * k;
    generated += o.generated * k;
    delivered += o.delivered * k;
    wireStored += o.wireStored * k;
    wireLoss += o.wireLoss * k;
    overflow += o.overflow * k;
    unpaid += o.unpaid * k;
    heatPlaced += o.heatPlaced * k;
    heatLit += o.heatLit * k;
    heatBurned += o.heatBurned * k;
  }

  private long[] totals() {
    // The write order of the totals; read() must assign them in this same order.
    return new long[] {energyPlaced, energyIn, energyDrawn, energyOffered, energyStored, generated, delivered,
        wireStored, wireLoss, overflow, unpaid, heatPlaced, heatLit, heatBurned};
  }

  void write(DataOutput out) throws IOException {
    out.writeInt(items.size());
    for (var e : items.entrySet()) {
      out.writeUTF(e.getKey());
      for (long v : e.getValue()) out.writeLong(v);
    }
    long[] t = totals();
    // The count goes out as one byte so a reader knows how many totals follow.
    out.writeByte(t.length);
    for (long v : t) out.writeLong(v);
  }

  void read(DataInput in) throws IOException {
    items.clear();
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      String item = in.readUTF();
      long[] k = new long[KINDS];
      for (int j = 0; j < KINDS; j++) k[j] = in.readLong();
      items.put(item, k);
    }
    int count = in.readUnsignedByte();
    // At least 14 slots: a record with fewer totals leaves the rest at 0, and any beyond the first
    // 14 are read past but not used.
    long[] t = new long[Math.max(count, 14)];
    for (int i = 0; i < count; i++) t[i] = in.readLong();
    energyPlaced = t[0]; energyIn = t[1]; energyDrawn = t[2]; energyOffered = t[3]; energyStored = t[4];
    generated = t[5]; delivered = t[6]; wireStored = t[7]; wireLoss = t[8]; overflow = t[9]; unpaid = t[10];
    heatPlaced = t[11]; heatLit = t[12]; heatBurned = t[13];
  }
}

package com.melnevex.tech.sim;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Periodic-orbit acceleration. A site that is not windowed may run through the same states over
 * and over; recognise a repeat of the full core state among recent snapshots, then apply the
 * observed per-period drift to the clock, ledger, and chests as many times as is safe instead of
 * running the ticks between.
 *
 * <p>The extrapolation is bounded by the caller's limit, and chest flows are checked for stock or
 * headroom before they are scaled.
 */
final class PeriodJump {
  /**
   * Core holds everything but routed chests, whose counts and layouts are kept apart so a drift in
   * them can be scaled.
   */
  private record Snap(long tick, byte[] core, Map<Long, Map<String, Long>> chests,
      Map<Long, byte[]> layouts, Ledger ledger, long moved, long actions) {}

  /** Longest period worth tracking. */
  static final long MAX_PERIOD = 8000;
  /** Snapshots taken without a repeat before the tracker gives up. */
  private static final int MAX_TRIES = 8;

  /** Tick of the next snapshot; Long.MAX_VALUE once the tracker has given up. */
  long nextSnap;
  private int tries;
  private final ArrayDeque<Snap> snaps = new ArrayDeque<>();

  private PeriodJump(long firstSnap) {
    this.nextSnap = firstSnap;
  }

  /** A tracker for a period jump over a window, or null where one can never pay off. */
  static PeriodJump plan(Site site, long now, long to) {
    // Windows shorter than 30 ticks cannot show a period twice and still leave ticks to skip.
    if (to - now < 30) return null; // too short to see a period twice and skip anything
    if (site.power.windowed()) return null;
    long p = period(site);
    // At least three periods must fit: one to reach the first snapshot, one to see a repeat, one
    // to skip.
    if (p == 0 || to - now < 3 * p) return null;
    return new PeriodJump(now + p);
  }

  /**
   * Period of the node set: the lcm of recipe, smelt, and fuel cycles, or 0 when there is no
   * periodic node or the period exceeds {@link #MAX_PERIOD}.
   */
  static long period(Site site) {
    // Starting at 10 keeps the period a multiple of 10; for example recipes of 4 and 6 ticks give
    // lcm(10, 4, 6) = 60.
    long p = 10;
    boolean any = false;
    for (Node n : site.nodes()) {
      switch (n) {
        case Former f -> {
          any = true;
          p = lcm(p, f.recipe.ticks());
          String fuel = f.slots.item(1);
          int perFuel = fuel == null ? 0 : site.catalog.formerFuelTicks(fuel);
          if (perFuel > 0) p = lcm(p, perFuel);
        }
        case Furnace f -> {
          any = true;
          p = lcm(p, f.ticksPerItem);
        }
        default -> {}
      }
      // Checked after every node so the lcm stops growing before it can overflow.
      if (p > MAX_PERIOD) return 0;
    }
    return any ? p : 0;
  }

  private static long lcm(long a, long b) {
    long x = a;
    for (long y = b; y != 0; ) {
      long t = x % y;
      x = y;
      y = t;
    }
    // Divides before multiplying to keep the product small; x is the gcd here.
    return a / x * b;
  }

  /**
   * Attempt a jump toward {@code limit}; returns the ticks skipped, 0 when nothing was proven.
   * Either way the tracker advances its snapshot schedule, so the caller just runs a tick and asks
   * again when {@code at >= nextSnap}.
   */
  long at(Site site, long at, long limit) {
    site.settleTo(at);
    Snap now = snapshot(site, at);
    long jumped = 0;
    boolean repeated = false;
    for (Snap before : snaps) {
      // Action counts must match as well, so a state reached through a different number of actions
      // is not taken as a repeat.
      if (before.actions == now.actions && Arrays.equals(before.core, now.core)) {
        repeated = true;
        jumped = jump(site, before, now, limit);
        break;
      }
    }
    snaps.addFirst(now);
    while (snaps.size() > 3) snaps.removeLast();
    long p = period(site);
    // The tracker stops after a repeat, when the period is lost, or after MAX_TRIES snapshots
    // without a match.
    if (!repeated && p != 0 && ++tries < MAX_TRIES) nextSnap = at + p;
    else nextSnap = Long.MAX_VALUE;
    return jumped;
  }

  private static Snap snapshot(Site site, long at) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
    Map<Long, Map<String, Long>> chests = new TreeMap<>();
    Map<Long, byte[]> layouts = new HashMap<>();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeByte(site.power.type());
      site.power.write(out);
      for (Node n : site.nodes()) {
        if (n instanceof Buffer b) {
          // routed chests are kept out of the core state: their counts and slot layout are
          // recorded separately so a drift in them can be scaled
          if (site.routeEnds(n.key) > 0) {
            chests.put(n.key, counts(b));
            ByteArrayOutputStream slots = new ByteArrayOutputStream(64);
            b.slots.write(new DataOutputStream(slots));
            layouts.put(n.key, slots.toByteArray());
          }
          continue;
        }
        out.writeByte(n.type());
        out.writeLong(n.key);
        n.writeState(out);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new Snap(at, bytes.toByteArray(), chests, layouts, site.ledger.copy(),
        site.moved, site.actionsRun);
  }

  private static Map<String, Long> counts(Buffer b) {
    Map<String, Long> counts = new TreeMap<>();
    for (int i = 0; i < b.size(); i++) {
      if (b.item(i) != null) counts.merge(b.item(i), (long) b.count(i), Long::sum);
    }
    return counts;
  }

  /** A chest carrying a drift: the per-period delta of each item and whether it drains. */
  private record Flow(Buffer chest, Map<String, Long> perPeriod, boolean drained) {}

  /** One period from {@code before} to {@code now}, applied as many times as is safe. */
  private static long jump(Site site, Snap before, Snap now, long limit) {
    long d = now.tick - before.tick;
    // Whole periods that fit before the limit; for example now = 100, limit = 1000, d = 60 gives q
    // = 15.
    long q = (limit - now.tick) / d;
    if (q < 1) return 0;
    Map<Long, List<Route>> readers = new HashMap<>();
    Map<Long, List<Route>> writers = new HashMap<>();
    for (Node n : site.nodes()) {
      if (n instanceof Controller c) {
        for (Route r : c.routes) {
          readers.computeIfAbsent(r.from(), k -> new ArrayList<>()).add(r);
          writers.computeIfAbsent(r.to(), k -> new ArrayList<>()).add(r);
        }
      }
    }
    List<Flow> flows = new ArrayList<>();
    for (var e : now.chests.entrySet()) {
      Buffer chest = (Buffer) site.node(e.getKey());
      Map<String, Long> was = before.chests.get(e.getKey());
      Map<String, Long> is = e.getValue();
      // A chest newly routed since the earlier snapshot has no baseline, so no drift can be
      // proven.
      if (was == null) return 0;
      Map<String, Long> perPeriod = new TreeMap<>();
      for (String item : union(was, is)) {
        long f = is.getOrDefault(item, 0L) - was.getOrDefault(item, 0L);
        if (f != 0) perPeriod.put(item, f);
      }
      List<Route> in = writers.getOrDefault(chest.key, List.of());
      List<Route> out = readers.getOrDefault(chest.key, List.of());
      if (!in.isEmpty() && !out.isEmpty()) {
        // a chest both filled and drained is only accepted when it is unchanged
        if (perPeriod.isEmpty() && Arrays.equals(
            before.layouts.get(chest.key), now.layouts.get(chest.key))) continue;
        return 0;
      }
      if (perPeriod.isEmpty()) continue;
      if (!out.isEmpty()) {
        // each draining route may only see one kind of item in the chest
        for (Route r : out) {
          long kinds = is.keySet().stream()
              .filter(item -> site.catalog.passes(r.filter(), item)).count();
          if (kinds > 1) return 0;
        }
        // keep a margin of stock per reading route
        long margin = 8L * out.size();
        for (var f : perPeriod.entrySet()) {
          if (f.getValue() > 0) return 0;
          // Each drained item caps q at what the stock minus margin can pay; for example 100 held,
          // 2 readers, -6 per period gives (100 - 16) / 6 = 14.
          q = Math.min(q, (is.getOrDefault(f.getKey(), 0L) - margin) / -f.getValue());
        }
        flows.add(new Flow(chest, perPeriod, true));
      } else {
        // only a single-kind fill is scaled; search for the largest repeat count that still fits
        if (perPeriod.size() != 1) return 0;
        var f = perPeriod.entrySet().iterator().next();
        if (f.getValue() < 0) return 0;
        long margin = 8L * in.size();
        long low = 0;
        long high = q;
        while (low < high) {
          // Rounds up so low always moves forward and the search ends.
          long mid = low + (high - low + 1) / 2;
          // Fitting is tried on a scratch copy, so the chest is only changed once q is settled.
          if (fits(chest, f.getKey(), mid * f.getValue() + margin)) low = mid; else high = mid - 1;
        }
        q = low;
        flows.add(new Flow(chest, perPeriod, false));
      }
      if (q < 1) return 0;
    }
    // Chests are changed only after every flow has agreed on q, so a refusal midway leaves the
    // site untouched.
    for (Flow flow : flows) {
      for (var f : flow.perPeriod.entrySet()) {
        // Fills are bounded by fits, which checks the Integer.MAX_VALUE limit, so the int cast
        // holds.
        long n = Math.abs(f.getValue()) * q;
        if (flow.drained) {
          drain(flow.chest, f.getKey(), n);
        } else {
          int put = Transfer.insertStacking(flow.chest, f.getKey(), (int) n);
          if (put != n) throw new IllegalStateException("period jump filled " + put + " of " + n);
        }
      }
    }
    // Ledger, clock and move count are all scaled by the same q periods as the chests.
    site.ledger.addPeriods(before.ledger, now.ledger, q);
    long shift = q * d;
    site.shiftTime(shift);
    site.moved += q * (now.moved - before.moved);
    site.periodTicks += shift;
    return shift;
  }

  private static java.util.List<String> union(Map<String, Long> a, Map<String, Long> b) {
    java.util.List<String> out = new ArrayList<>(a.keySet());
    for (String k : b.keySet()) if (!a.containsKey(k)) out.add(k);
    return out;
  }

  private static void drain(Buffer chest, String item, long n) {
    for (int i = 0; i < chest.size() && n > 0; i++) {
      if (item.equals(chest.item(i))) {
        // Never takes more than the slot holds; a shortfall across all slots throws.
        int take = (int) Math.min(n, chest.count(i));
        chest.set(i, item, chest.count(i) - take);
        n -= take;
      }
    }
    if (n > 0) throw new IllegalStateException(
        "period jump drained " + n + " more " + item + " than the chest held");
  }

  private static boolean fits(Buffer chest, String item, long n) {
    // Amounts past int range cannot be inserted in one call and are treated as not fitting.
    if (n > Integer.MAX_VALUE) return false;
    return Transfer.insertStacking(chest.scratch(), item, (int) n) == n;
  }
}

/*
 * Wraps another Catalog to cut repeated lookups. Stack sizes and former fuel ticks each sit in an
 * eight-entry array pair that is searched linearly and overwritten round-robin. Smelt results go
 * into an unbounded map that remembers misses too. All other queries pass straight through to the
 * wrapped catalog. Correctness relies on the wrapped catalog returning the same answer for the
 * same item every time.
 */
package com.melnevex.tech.sim;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/// Memoises a [Catalog]: [Catalog#maxStack] and [Catalog#formerFuelTicks] go through small
///     fixed-size caches replaced round-robin, smelt results through an unbounded map.
///     Lookups compare by identity (`==`) first, then by equality.
///
/// Sound only because the inner catalog's answers don't change during a server run.
final class CachedCatalog implements Catalog {
  /**
   * Eight entries keep the linear scan short, and a hit costs at most eight comparisons.
   */
  private static final int WAYS = 8;

  private final Catalog inner;
  private final String[] stackKeys = new String[WAYS];
  private final String[] fuelKeys = new String[WAYS];
  private final int[] stackValues = new int[WAYS];
  private final int[] fuelValues = new int[WAYS];
  private int stackNext;
  private int fuelNext;
  private final Map<String, Smelt> smelting = new HashMap<>();
  /**
   * NONE marks an item already found not to smelt, because HashMap.get also returns null for an
   * item never looked up.
   */
  private static final Smelt NONE = new Smelt("", 0);

  private CachedCatalog(Catalog inner) {
    this.inner = inner;
  }

  /**
   * Wrapping an existing CachedCatalog again is skipped, so the caches are never stacked.
   */
  static Catalog of(Catalog catalog) {
    return catalog instanceof CachedCatalog ? catalog : new CachedCatalog(catalog);
  }

  Catalog inner() {
    return inner;
  }

  @Override
  public int maxStack(String item) {
    for (int i = 0; i < WAYS; i++) {
      String k = stackKeys[i];
      // The identity check first makes hits with the same String instance cheap, while equals
      // still catches equal strings built separately.
      if (k == item || (k != null && k.equals(item))) {
        return stackValues[i];
      }
    }
    int v = inner.maxStack(item);
    // On a miss the entry at stackNext is overwritten. For example, once items a through h fill
    // slots 0 to 7, stackNext wraps to 0 and a ninth item evicts a.
    stackKeys[stackNext] = item;
    stackValues[stackNext] = v;
    stackNext = (stackNext + 1) % WAYS;
    return v;
  }

  @Override
  public int formerFuelTicks(String item) {
    for (int i = 0; i < WAYS; i++) {
      String k = fuelKeys[i];
      if (k == item || (k != null && k.equals(item))) {
        return fuelValues[i];
      }
    }
    // This follows the same miss path as maxStack, but with its own keys and cursor, so stack
    // lookups never evict fuel entries.
    int v = inner.formerFuelTicks(item);
    fuelKeys[fuelNext] = item;
    fuelValues[fuelNext] = v;
    fuelNext = (fuelNext + 1) % WAYS;
    return v;
  }

  @Override
  public @Nullable Smelt smelt(String item) {
    Smelt s = smelting.get(item);
    if (s == null) {
      s = inner.smelt(item);
      // The inner catalog is asked at most once per item, including for items that do not smelt.
      smelting.put(item, s == null ? NONE : s);
      return s;
    }
    return s == NONE ? null : s;
  }

  // The remaining queries delegate to the inner catalog uncached.

  @Override
  public boolean hasTag(String item, String tag) {
    return inner.hasTag(item, tag);
  }

  @Override
  public @Nullable FormerRecipe formerRecipe(String key) {
    return inner.formerRecipe(key);
  }

  @Override
  public int generatorFuelTicks(String item) {
    return inner.generatorFuelTicks(item);
  }

  @Override
  public @Nullable LabItems labItems() {
    return inner.labItems();
  }

  @Override
  public @Nullable LabBlueprint blueprint(String id) {
    return inner.blueprint(id);
  }

  @Override
  public @Nullable Map<String, Integer> salvage(String item) {
    return inner.salvage(item);
  }
}

package com.melnevex.tech.sim;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/// The grid's read-only view of item data.
///
/// Implementations must give the same answers for the life of the server, since
///     [CachedCatalog] memoises them.
public interface Catalog {
  /**
   * A hard ceiling on any slot, whatever the server reports for maxStack.
   */
  static final int ABSOLUTE_MAX_STACK = 99;

  /// Server maximum stack size for the item.
  int maxStack(String item);

  /// Whether the item carries the tag.
  boolean hasTag(String item, String tag);

  /// Ticks the item burns as fuel in the former.
  int formerFuelTicks(String item);

  /// The former's recipe for the key, or null when there is none.
  @Nullable FormerRecipe formerRecipe(String key);

  /// The smelting result for the item, or null when it doesn't smelt.
  @Nullable Smelt smelt(String item);

  /// Ticks the item burns in a generator; defaults to the former's fuel value.
  default int generatorFuelTicks(String item) {
    return formerFuelTicks(item);
  }

  /// One smelt route: the result and its count.
  record Smelt(String result, int count) {}

  /// The lab assembly items a fabrication plan consumes/produces (see [#labItems]).
  record LabItems(String blankBoard, String etchant, String salt, String ironIngot,
      String waterBucket, String bucket, String etchedBoard, Set<String> parts) {}

  /// The lab items, or null when none are registered.
  default @Nullable LabItems labItems() {
    return null;
  }

  /// The lab blueprint with the id, or null when unknown.
  default @Nullable LabBlueprint blueprint(String id) {
    return null;
  }

  /// What the item salvages into, or null when it can't be salvaged.
  default @Nullable Map<String, Integer> salvage(String item) {
    return null;
  }

  /// One blueprint the lab can produce: its output, its parts, and the research it needs, if any.
  record LabBlueprint(String id, String output, Map<String, Integer> parts,
      @Nullable String research) {}

  /// The item's max stack, capped at [#ABSOLUTE_MAX_STACK].
  default int slotCapacity(String item) {
    return Math.min(ABSOLUTE_MAX_STACK, maxStack(item));
  }

  /// A machine filter entry: an exact item id, or a `#namespace:path` tag. Empty/null
  ///     passes everything.
  default boolean passes(String filter, String item) {
    // A blank filter, meaning empty or whitespace only, passes every item, the same as null.
    if (filter == null || filter.isBlank()) {
      return true;
    }
    // A "#" prefix is dropped before the tag lookup, so "#ns:path" checks the tag "ns:path". Any
    // other filter must equal the item id exactly.
    return filter.startsWith("#") ? hasTag(item, filter.substring(1)) : filter.equals(item);
  }
}

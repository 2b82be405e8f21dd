package com.melnevex.tech.sim;

import org.jspecify.annotations.Nullable;

/**
 * Indexed item slots as routes and transfers see them. Limits come from the inventory itself:
 * {@link #canInsert}, {@link #canExtract} and {@link #capacity}.
 */
public interface Inventory {
  int size();

  /** The item in the slot, or null when it is empty. */
  @Nullable String item(int slot);

  int count(int slot);

  /** How many of {@code item} the slot can hold in all. */
  int capacity(int slot, String item);

  boolean canInsert(int slot, String item);

  boolean canExtract(int slot);

  /** Whether a route may fill the slot; freeing it can then let a watching route move. */
  default boolean fillable(int slot) {
    return true;
  }

  /** Set a slot outright; a null item or a count of zero or less empties it. */
  void set(int slot, @Nullable String item, int count);
}

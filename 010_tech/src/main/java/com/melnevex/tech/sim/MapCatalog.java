package com.melnevex.tech.sim;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A {@link Catalog} backed by in-memory maps, populated through its builder methods. */
public final class MapCatalog implements Catalog {
  private final Map<String, Integer> maxStack = new HashMap<>();
  private final Map<String, Set<String>> tags = new HashMap<>();
  private final Map<String, Integer> fuel = new HashMap<>();
  private final Map<String, FormerRecipe> recipes = new HashMap<>();
  private final Map<String, Smelt> smelting = new HashMap<>();
  private final Map<String, LabBlueprint> blueprints = new HashMap<>();
  private final Map<String, Map<String, Integer>> salvage = new HashMap<>();
  private @Nullable LabItems lab;
  private final int defaultMaxStack;

  /** A catalog that defaults unlisted items to stack 64 and knows no recipes, tags, or fuels. */
  public MapCatalog() {
    this(64);
  }

  /**
   * The default applies to every item with no stack entry; no bound is checked here.
   */
  public MapCatalog(int defaultMaxStack) {
    this.defaultMaxStack = defaultMaxStack;
  }

  public MapCatalog stack(String item, int max) {
    maxStack.put(item, max);
    return this;
  }

  public MapCatalog tag(String item, String tag) {
    // Tags accumulate per item; adding the same tag twice leaves one entry.
    tags.computeIfAbsent(item, k -> new HashSet<>()).add(tag);
    return this;
  }

  public MapCatalog fuel(String item, int ticks) {
    fuel.put(item, ticks);
    return this;
  }

  public MapCatalog recipe(FormerRecipe recipe) {
    // A later recipe with the same key replaces the earlier one.
    recipes.put(recipe.key(), recipe);
    return this;
  }

  public MapCatalog smelts(String input, String result, int count) {
    smelting.put(input, new Smelt(result, count));
    return this;
  }

  public MapCatalog lab(LabItems items) {
    lab = items;
    return this;
  }

  public MapCatalog blueprint(LabBlueprint b) {
    blueprints.put(b.id(), b);
    return this;
  }

  public MapCatalog salvages(String item, Map<String, Integer> parts) {
    // Copied into an insertion-ordered map, so later edits to the caller's map do not reach the
    // catalog and part order is kept.
    salvage.put(item, new LinkedHashMap<>(parts));
    return this;
  }

  @Override
  public int maxStack(String item) {
    // Items never given a stack size fall back to the constructor's default, 64 for the
    // no-argument form.
    return maxStack.getOrDefault(item, defaultMaxStack);
  }

  @Override
  public boolean hasTag(String item, String tag) {
    // An item with no tags answers false for every tag rather than failing.
    return tags.getOrDefault(item, Set.of()).contains(tag);
  }

  @Override
  public int formerFuelTicks(String item) {
    // Zero means the item does not burn.
    return fuel.getOrDefault(item, 0);
  }

  @Override
  public @Nullable FormerRecipe formerRecipe(String key) {
    return recipes.get(key);
  }

  @Override
  public @Nullable Smelt smelt(String item) {
    return smelting.get(item);
  }

  @Override
  public @Nullable LabItems labItems() {
    return lab;
  }

  @Override
  public @Nullable LabBlueprint blueprint(String id) {
    return blueprints.get(id);
  }

  @Override
  public @Nullable Map<String, Integer> salvage(String item) {
    return salvage.get(item);
  }
}

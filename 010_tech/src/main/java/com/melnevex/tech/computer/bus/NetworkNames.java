package com.melnevex.tech.computer.bus;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Operator-given names for machine blocks, kept by the level per block position.
 * <p>
 * A block without a given name falls back to its block entity's custom name.
 * <p>
 * The empty string never enters the map: a blank name clears the entry.
 */
public final class NetworkNames extends SavedData {
  /** Longest name kept. */
  public static final int MAX_LENGTH = 32;

  private static final Codec<NetworkNames> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
      .xmap(NetworkNames::fromStrings, NetworkNames::toStrings);
  /**
   * Saved per level; each key is a block position packed into a long and written as its decimal
   * string.
   */
  public static final SavedDataType<NetworkNames> TYPE =
      new SavedDataType<>(Identifier.fromNamespaceAndPath("melnevex_tech", "network_names"), (Supplier<NetworkNames>) NetworkNames::new, CODEC);

  private final Map<Long, String> names = new HashMap<>();

  private static NetworkNames fromStrings(Map<String, String> saved) {
    NetworkNames n = new NetworkNames();
    saved.forEach((k, v) -> {
      try {
        // Values are loaded as stored, without passing through clean.
        n.names.put(Long.parseLong(k), v);
      } catch (NumberFormatException ignored) {
        // Entries whose key is not a position are skipped.
      }
    });
    return n;
  }

  private Map<String, String> toStrings() {
    Map<String, String> out = new HashMap<>();
    names.forEach((k, v) -> out.put(Long.toString(k), v));
    return out;
  }

  public static NetworkNames of(ServerLevel level) {
    return level.getDataStorage().computeIfAbsent(TYPE);
  }

  /**
   * The name of a machine block: the operator-set name if there is one, otherwise the custom name of its block entity.
   */
  public static @Nullable String get(ServerLevel level, BlockPos pos) {
    String given = of(level).names.get(pos.asLong());
    // An operator-given name always wins over the block entity's custom name.
    if (given != null) return given;
    // The block entity is asked only if the position is loaded, so the lookup never loads a chunk.
    if (!level.isLoaded(pos)) return null;
    BlockEntity be = level.getBlockEntity(pos);
    if (be instanceof Nameable n && n.hasCustomName() && n.getCustomName() != null) return n.getCustomName().getString();
    return null;
  }

  /** As {@link #get}, with a fallback when there is no name. */
  public static String getOr(ServerLevel level, BlockPos pos, String fallback) {
    String name = get(level, pos);
    return name == null ? fallback : name;
  }

  /** Sets the name after {@link #clean}, or clears it when it cleans to nothing; returns what was stored. */
  public static @Nullable String set(ServerLevel level, BlockPos pos, @Nullable String name) {
    NetworkNames all = of(level);
    String clean = clean(name);
    if (clean == null) all.names.remove(pos.asLong());
    else all.names.put(pos.asLong(), clean);
    // Marked dirty even when nothing changed, such as clearing an absent name.
    all.setDirty();
    return clean;
  }

  /**
   * Drops the operator-given name at a position; the level is marked dirty only if an entry was
   * actually removed.
   */
  public static void forget(ServerLevel level, BlockPos pos) {
    NetworkNames all = of(level);
    if (all.names.remove(pos.asLong()) != null) all.setDirty();
  }

  /**
   * Strips surrounding whitespace and caps the length at {@link #MAX_LENGTH}; what strips to nothing is no name at all.
   */
  static @Nullable String clean(@Nullable String name) {
    if (name == null) return null;
    String s = name.strip();
    if (s.isEmpty()) return null;
    // The cut counts UTF-16 units, so it can split a surrogate pair at the 32nd unit.
    return s.length() > MAX_LENGTH ? s.substring(0, MAX_LENGTH) : s;
  }

  /**
   * Whether a reference means the name: compared ignoring case, with the reference stripped of surrounding whitespace.
   */
  public static boolean matches(@Nullable String name, String ref) {
    // The name itself is not stripped, only lowercased, so a stored name with surrounding spaces
    // never matches.
    return name != null && name.toLowerCase(Locale.ROOT).equals(ref.strip().toLowerCase(Locale.ROOT));
  }
}

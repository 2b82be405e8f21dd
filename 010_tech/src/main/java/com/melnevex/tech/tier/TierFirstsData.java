package com.melnevex.tech.tier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * World persistent state for {@link FirstsLedger} and the <em>watch list</em>: every owner's
 * record, plus the machines waiting on a first flicker of power.
 *
 * <p>Machines register on the watch list, the server tick polls it, and a watch is dropped once
 * its loaded machine lights, loses its tier, or its tier is already lit by the owner.
 *
 * <p>Stored on the overworld's data storage and fetched through {@code computeIfAbsent}.
 */
public final class TierFirstsData extends SavedData {

  /** One position waiting on power, remembered with its owner: the maker may be offline by then. */
  public record Watch(GlobalPos pos, UUID owner, String name) {
    /**
     * A missing "name" decodes as an empty string, so older entries still load.
     */
    static final Codec<Watch> CODEC = RecordCodecBuilder.create(i -> i.group(
            GlobalPos.CODEC.fieldOf("pos").forGetter(Watch::pos),
            UUIDUtil.STRING_CODEC.fieldOf("owner").forGetter(Watch::owner),
            Codec.STRING.optionalFieldOf("name", "").forGetter(Watch::name))
        .apply(i, Watch::new));
  }

  /** Cap on the watch list; past it the OLDEST watches are dropped. */
  static final int MAX_WATCHES = 1024;

  /**
   * A save with no "ledger" field starts from a fresh FirstsLedger instead of failing to decode.
   */
  private static final Codec<TierFirstsData> CODEC = RecordCodecBuilder.create(i -> i.group(
          FirstsLedger.CODEC
              .optionalFieldOf("ledger")
              .forGetter(d -> Optional.of(d.ledger)),
          Watch.CODEC.listOf().optionalFieldOf("watching", List.of()).forGetter(d -> List.copyOf(d.watches.values())))
      .apply(i, (ledger, watching) -> new TierFirstsData(ledger.orElseGet(FirstsLedger::new), watching)));

  public static final SavedDataType<TierFirstsData> TYPE =
      new SavedDataType<>(Identifier.fromNamespaceAndPath("melnevex_tech", "tier_firsts"),
          (Supplier<TierFirstsData>) TierFirstsData::new, CODEC);

  private final FirstsLedger ledger;
  private final Map<GlobalPos, Watch> watches = new LinkedHashMap<>();

  public TierFirstsData() {
    this(new FirstsLedger(), List.of());
  }

  private TierFirstsData(FirstsLedger ledger, List<Watch> watching) {
    this.ledger = ledger;
    // LinkedHashMap keeps the persisted order, which is also registration order: a new watch
    // lands at the tail, so the oldest positions at the head are the ones dropped past the cap.
    for (Watch watch : watching) watches.put(watch.pos(), watch);
  }

  /** The overworld's record, created empty when the save has none. */
  public static TierFirstsData of(MinecraftServer server) {
    // The data is always stored on the overworld, whichever dimension the caller is in. An empty
    // record is created the first time it is needed.
    return server.overworld().getDataStorage().computeIfAbsent(TYPE);
  }

  public FirstsLedger ledger() {
    return ledger;
  }

  /** Register (or re-register, moving it to the newest position) a watch and mark us dirty. */
  public void watch(Watch watch) {
    // The entry is removed before it is put back, so a re-registered position moves to the tail. A
    // plain put would keep its old place in the order.
    watches.remove(watch.pos());
    watches.put(watch.pos(), watch);
    Iterator<GlobalPos> oldest = watches.keySet().iterator();
    // Entries are dropped from the head, which holds the oldest, until the size is back to
    // MAX_WATCHES. With 1024 watches already held, adding a new position drops exactly one.
    while (watches.size() > MAX_WATCHES && oldest.hasNext()) {
      oldest.next();
      oldest.remove();
    }
    setDirty();
  }

  public void unwatch(GlobalPos pos) {
    // The data is marked dirty only when something was actually removed, so unwatching an unknown
    // position saves nothing.
    if (watches.remove(pos) != null) setDirty();
  }

  public boolean watching(GlobalPos pos) {
    return watches.containsKey(pos);
  }

  /** A snapshot: the poll may unwatch while looping. */
  public Collection<Watch> watches() {
    return new ArrayList<>(watches.values());
  }

  public boolean hasWatches() {
    return !watches.isEmpty();
  }
}

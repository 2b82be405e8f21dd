package com.melnevex.magic.school.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * One player's favour ledger: favour per power, the devoted power and its shrine, the day the daily
 * tallies belong to, those tallies, and the regions the player has walked.
 */
public record FavourState(Map<String, Float> favour, Optional<String> devotion, Optional<GlobalPos> shrine,
                          long day, Map<String, Float> offered, Map<String, Float> deeds,
                          List<Long> regions) {

    /**
     * Long.MIN_VALUE as the day makes the first on call always start fresh tallies.
     */
    public static final FavourState EMPTY =
            new FavourState(Map.of(), Optional.empty(), Optional.empty(), Long.MIN_VALUE,
                    Map.of(), Map.of(), List.of());

    /** Regions kept per player; the oldest falls off first. */
    public static final int MOST_REGIONS = 1024;

    /**
     * Every field is optional, so a partial or empty save decodes; missing ones take EMPTY's
     * values.
     */
    public static final MapCodec<FavourState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("favour", Map.of()).forGetter(FavourState::favour),
            Codec.STRING.optionalFieldOf("devotion").forGetter(FavourState::devotion),
            GlobalPos.CODEC.optionalFieldOf("shrine").forGetter(FavourState::shrine),
            Codec.LONG.optionalFieldOf("day", Long.MIN_VALUE).forGetter(FavourState::day),
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("offered", Map.of()).forGetter(FavourState::offered),
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("deeds", Map.of()).forGetter(FavourState::deeds),
            Codec.LONG.listOf().optionalFieldOf("regions", List.of()).forGetter(FavourState::regions)
    ).apply(i, FavourState::new));

    /**
     * Copies make the record immutable and reject null keys or values.
     */
    public FavourState {
        favour = Map.copyOf(favour);
        offered = Map.copyOf(offered);
        deeds = Map.copyOf(deeds);
        regions = List.copyOf(regions);
    }

    public float of(Power power) {
        return favour.getOrDefault(power.id(), 0f);
    }

    public Optional<Power> devoted() {
        // The stored id is mapped through Power.byId.
        return devotion.map(Power::byId);
    }

    /** Favour earned by offerings to {@code power} on the ledger's day. */
    public float offeredToday(Power power) { return offered.getOrDefault(power.id(), 0f); }

    /** Favour earned by deeds for {@code power} on the ledger's day. */
    public float deedsToday(Power power) { return deeds.getOrDefault(power.id(), 0f); }

    public FavourState with(Power power, float value) {
        var map = new LinkedHashMap<>(favour);
        map.put(power.id(), value);
        return new FavourState(map, devotion, shrine, day, offered, deeds, regions);
    }

    /** The same ledger devoted to {@code power} at {@code shrine}. */
    public FavourState vowed(Power power, GlobalPos shrine) {
        return new FavourState(favour, Optional.of(power.id()), Optional.of(shrine), day, offered, deeds, regions);
    }

    /** The same ledger read on {@code today}: on a new day the daily tallies start empty. */
    public FavourState on(long today) {
        // Same day returns this unchanged, so tallies keep accumulating.
        return today == day ? this
                : new FavourState(favour, devotion, shrine, today, Map.of(), Map.of(), regions);
    }

    /** The same ledger with {@code amount} counted against today's tally for the source. */
    public FavourState counted(Power power, float amount, boolean offering) {
        // Merge adds to any existing tally for the power instead of replacing it.
        var map = new LinkedHashMap<>(offering ? offered : deeds);
        map.merge(power.id(), amount, Float::sum);
        return offering
                ? new FavourState(favour, devotion, shrine, day, map, deeds, regions)
                : new FavourState(favour, devotion, shrine, day, offered, map, regions);
    }

    public boolean walked(long region) {
        return regions.contains(region);
    }

    public FavourState walking(long region) {
        var list = new ArrayList<>(regions);
        // Duplicates are not filtered; callers check walked first if they want each region once.
        list.add(region);
        while (list.size() > MOST_REGIONS) list.removeFirst();
        return new FavourState(favour, devotion, shrine, day, offered, deeds, list);
    }

    // ================== the attachment ==================

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    public static final Supplier<AttachmentType<FavourState>> ATTACHMENT = ATTACHMENTS.register("favour",
            () -> AttachmentType.builder(() -> EMPTY)
                    .serialize(MAP_CODEC)
                    .copyOnDeath() // the ledger survives death
                    .build());

    static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static FavourState of(Player player) {
        // Reading never creates the attachment, so an untouched player stores nothing.
        return player.getExistingData(ATTACHMENT).orElse(EMPTY);
    }

    public static void set(ServerPlayer player, FavourState state) {
        // State is immutable, so every change must be written back through here.
        player.setData(ATTACHMENT, state);
    }
}

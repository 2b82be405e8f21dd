/*
 * Defines how a player's AdventureProfile is saved, synced and attached to the player. MAP_CODEC
 * writes xp and a map of stat id to rank for saves, and STREAM_CODEC sends xp and the raw rank
 * array over the network. PROFILE builds the attachment with NEW as its default, keeps it across
 * death and syncs it. register must run on the mod event bus so the deferred attachment type
 * exists before PROFILE is resolved.
 */
package com.melnevex.adventure.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The player account store. One attachment holds everything per player: their
 * {@link AdventureProfile} (xp + allocated points). Copied on death and
 * serialized with the player, so the account survives restarts.
 */
public final class AdventureData {

    /**
     * Both fields are optional, so an empty tag loads as xp 0 with no ranks, which is a level 0
     * profile with nothing spent.
     */
    public static final MapCodec<AdventureProfile> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.optionalFieldOf("xp", 0L).forGetter(AdventureProfile::xp),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("ranks", Map.of())
                    .forGetter(AdventureData::rankMap)
    ).apply(i, AdventureData::fromMap));

    /**
     * Ranks travel as a list of at most 64 entries; on decode the AdventureProfile constructor
     * clamps each rank and fits the array to the current stat count.
     */
    public static final StreamCodec<ByteBuf, AdventureProfile> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, AdventureProfile::xp,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)),
            p -> Arrays.stream(p.ranks()).boxed().toList(),
            (xp, ranks) -> new AdventureProfile(xp, ranks.stream().mapToInt(Integer::intValue).toArray()));

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    /**
     * The sync predicate holder == to sends a player's account only to that player's own client.
     */
    public static final Supplier<AttachmentType<AdventureProfile>> PROFILE = ATTACHMENTS.register("profile",
            () -> AttachmentType.builder(() -> AdventureProfile.NEW)
                    .serialize(MAP_CODEC)
                    .copyOnDeath()
                    .sync((holder, to) -> holder == to, STREAM_CODEC)
                    .build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** Live view of a player's account. Never null. */
    public static AdventureProfile get(Player player) {
        return player.getData(PROFILE);
    }

    /** Account if the attachment exists; empty otherwise (doesn't create it). */
    public static Optional<AdventureProfile> peek(Player player) {
        return player.getExistingData(PROFILE);
    }

    /**
     * Only ranks above zero are stored, and keys are stat ids rather than ordinals, so a fresh
     * profile saves an empty map.
     */
    private static Map<String, Integer> rankMap(AdventureProfile profile) {
        Map<String, Integer> map = new HashMap<>();
        for (AdventureStat stat : AdventureStat.VALUES) {
            if (profile.rank(stat) > 0) map.put(stat.id(), profile.rank(stat));
        }
        return map;
    }

    /**
     * Stats absent from the map stay at rank 0, and out-of-range ranks are clamped by the
     * constructor.
     */
    private static AdventureProfile fromMap(long xp, Map<String, Integer> ranks) {
        int[] array = new int[AdventureStat.VALUES.length];
        ranks.forEach((id, rank) -> {
            AdventureStat stat = AdventureStat.byId(id);
            if (stat != null) array[stat.ordinal()] = rank; // unknown ids skipped, load-safe
        });
        return new AdventureProfile(xp, array);
    }

    private AdventureData() {
    }
}

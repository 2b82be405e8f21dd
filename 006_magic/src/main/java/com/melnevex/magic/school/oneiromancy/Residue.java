/*
 * Turns a server player's block breaks, placements, kills, own deaths and incoming damage into
 * counts held on their DreamerState, as nouns (what they broke, placed or killed) and happenings
 * (what they went through). Every change goes through noun or happening, which read the player's
 * state, derive an updated one and write it back with DreamerState.set. sample adds the standing
 * happenings from the player's surroundings, but only on ticks where its caller invokes it and the
 * tick count lines up. nouns and happenings read the counts back in ranked order for a dream to
 * draw on.
 */
package com.melnevex.magic.school.oneiromancy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * What a dreamer's hands have done — the nouns they have broken, placed and killed, and the
 * happenings (falling, fire, fighting, dying, building, digging, dark, water, rain, heights)
 * that a dream can draw on.
 */
public final class Residue {

    /** Wood species, matched by path — longer names first, so "oak" does not swallow "dark_oak". */
    private static final List<String> WOODS = List.of(
            "pale_oak", "dark_oak", "birch", "spruce", "jungle", "acacia", "mangrove", "cherry", "oak");

    /** How many of each happening count as enough to dream about; unlisted ones need one. */
    private static final Map<String, Integer> ENOUGH = Map.of(
            "falling", 1, "fire", 1, "fighting", 1, "dying", 1,
            "building", 16, "digging", 16,
            "dark", 3, "water", 3, "rain", 3, "heights", 3);

    /** How often, in ticks, the surroundings are sampled for the standing happenings. */
    private static final int SAMPLE_TICKS = 200;

    /**
     * Damage is heard at LOWEST priority, so hurt runs after other listeners and its isCanceled
     * check sees whether any of them cancelled the hit.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(Residue::broke);
        NeoForge.EVENT_BUS.addListener(Residue::placed);
        NeoForge.EVENT_BUS.addListener(Residue::died);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, Residue::hurt);
    }

    /** The nouns of the residue, most counted first. */
    public static List<String> nouns(DreamerState state) {
        // Sorts by count in descending order, so a noun broken 12 times comes before one killed 3
        // times; the stream sort is stable, so ties keep the map's iteration order.
        return state.nouns().entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(Map.Entry::getKey).toList();
    }

    /** The happenings that reach their threshold, the furthest past it first. */
    public static List<String> happenings(DreamerState state) {
        List<Map.Entry<String, Integer>> out = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : state.happenings().entrySet()) {
            // A happening missing from ENOUGH needs a count of one, so any such key is returned as
            // soon as it is recorded once.
            if (entry.getValue() >= ENOUGH.getOrDefault(entry.getKey(), 1)) {
                out.add(entry);
            }
        }
        // Ranks by how far past the threshold each count is, not by raw count: building at 32
        // gives 32/16 = 2.0, falling at 1 gives 1/1 = 1.0, and dark at 3 gives 3/3 = 1.0, so
        // building comes first.
        out.sort(Comparator.comparingDouble((Map.Entry<String, Integer> entry)
                -> (double) entry.getValue() / ENOUGH.getOrDefault(entry.getKey(), 1)).reversed());
        return out.stream().map(Map.Entry::getKey).toList();
    }

    /** The noun of a block, or null when it has none worth dreaming about — air included. */
    public static @Nullable String nounOf(BlockState state) {
        // The checks run top to bottom and the first tag that matches wins, so a block in more
        // than one tag gets the noun of the earliest check.
        if (state.is(BlockTags.LOGS)) {
            String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            // Matching is by substring, so "stripped_dark_oak_log" stops at "dark_oak" before it
            // reaches "oak"; a log whose path contains none of the listed names falls through to
            // "wood".
            for (String wood : WOODS) {
                if (path.contains(wood)) {
                    return wood;
                }
            }
            return "wood";
        }
        if (state.is(Tags.Blocks.ORES_IRON)) {
            return "iron";
        }
        if (state.is(Tags.Blocks.ORES_COAL)) {
            return "coal";
        }
        if (state.is(Tags.Blocks.ORES_COPPER)) {
            return "copper";
        }
        if (state.is(Tags.Blocks.ORES_GOLD)) {
            return "gold";
        }
        if (state.is(Tags.Blocks.ORES_DIAMOND)) {
            return "diamonds";
        }
        if (state.is(Tags.Blocks.ORES_REDSTONE)) {
            return "redstone";
        }
        if (state.is(Tags.Blocks.ORES_LAPIS)) {
            return "lapis";
        }
        if (state.is(Tags.Blocks.ORES_EMERALD)) {
            return "emeralds";
        }
        if (state.is(BlockTags.CROPS)) {
            return "crops";
        }
        if (state.is(BlockTags.SAND)) {
            return "sand";
        }
        if (state.is(BlockTags.DIRT)) {
            return "earth";
        }
        if (state.is(BlockTags.BASE_STONE_OVERWORLD)) {
            return "stone";
        }
        if (state.is(BlockTags.WOOL)) {
            return "wool";
        }
        return null;
    }

    /** The noun of a creature the loom has a word for, or null. */
    public static @Nullable String nounOf(EntityType<?> type) {
        if (type == EntityTypes.COW || type == EntityTypes.MOOSHROOM) {
            return "cows";
        }
        if (type == EntityTypes.SHEEP) {
            return "sheep";
        }
        if (type == EntityTypes.PIG) {
            return "pigs";
        }
        if (type == EntityTypes.CHICKEN) {
            return "chickens";
        }
        if (type == EntityTypes.ZOMBIE || type == EntityTypes.HUSK || type == EntityTypes.DROWNED) {
            return "zombies";
        }
        if (type == EntityTypes.SKELETON || type == EntityTypes.STRAY) {
            return "skeletons";
        }
        if (type == EntityTypes.SPIDER || type == EntityTypes.CAVE_SPIDER) {
            return "spiders";
        }
        if (type == EntityTypes.CREEPER) {
            return "creepers";
        }
        return null;
    }

    /** Adds {@code n} to a noun's count; a null noun is ignored. */
    static void noun(ServerPlayer player, @Nullable String noun, int n) {
        if (noun == null) {
            return;
        }
        // Read, update, write: the new state has to be passed to set, or the added count is lost.
        var state = DreamerState.of(player);
        DreamerState.set(player, state.withNoun(noun, n));
    }

    static void happening(ServerPlayer player, String happening) {
        var state = DreamerState.of(player);
        DreamerState.set(player, state.withHappening(happening, 1));
    }

    private static void broke(BreakBlockEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Stone and dirt add the "digging" happening on top of any noun, so breaking dirt counts
        // both "earth" and one toward digging.
        BlockState state = event.getState();
        noun(player, nounOf(state), 1);
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT)) {
            happening(player, "digging");
        }
    }

    private static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Building is counted for every placement, even when the placed block has no noun and the
        // noun call does nothing.
        happening(player, "building");
        noun(player, nounOf(event.getPlacedBlock()), 1);
    }

    private static void died(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // A death seen on the client side is skipped, so counts are kept only on the server.
        if (dead.level().isClientSide()) {
            return;
        }
        if (dead instanceof ServerPlayer player) {
            // A player's own death records the death and one "dying" happening, and never counts
            // as a kill, even when another player caused it.
            DreamerState.set(player, DreamerState.of(player).withDeath().withHappening("dying", 1));
        } else if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            noun(killer, nounOf(dead.getType()), 1);
            // Only hostile mobs count as fighting; killing a cow adds the noun "cows" but no
            // happening.
            if (dead instanceof Enemy) {
                happening(killer, "fighting");
            }
        }
    }

    private static void hurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) {
            return;
        }
        DamageSource source = event.getSource();
        // The checks are chained, so each hit records at most one happening, and drowning adds to
        // the same "water" count that sample also feeds.
        if (source.is(DamageTypeTags.IS_FALL)) {
            happening(player, "falling");
        } else if (source.is(DamageTypeTags.IS_FIRE)) {
            happening(player, "fire");
        } else if (source.is(DamageTypeTags.IS_DROWNING)) {
            happening(player, "water");
        }
    }

    /** Dark, wet, rainy, high — read where the player stands, at most one per sample. */
    static void sample(ServerPlayer player) {
        // With SAMPLE_TICKS at 200 this passes once in every 200 ticks, at tick counts 0, 200, 400
        // and so on; sleeping players and spectators are never sampled.
        if (player.tickCount % SAMPLE_TICKS != 0 || player.isSleeping() || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        // Dark needs both no sky above and a light level below 5, so a lit cave or an open field
        // at night does not count.
        if (!level.canSeeSky(at) && level.getMaxLocalRawBrightness(at) < 5) {
            happening(player, "dark");
        } else if (player.isInWater()) {
            happening(player, "water");
        } else if (level.isRainingAt(at.above())) {
            happening(player, "rain");
        } else if (at.getY() > level.getSeaLevel() + 96) {
            happening(player, "heights");
        }
    }

    private Residue() {
    }
}

package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Progression;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Incubation: from the fourth rank of Oneiromancy, a token offered at the Sleep Loom lays a
 * question, and the Gate of Horn answers it in the next dream under the loom. A feather asks
 * after the weather; a raw ore or gem asks where more of it lies.
 */
public final class Incubation {

    /** The rank that may lay a question. */
    public static final int RANK = 4;
    /** What laying a question costs. */
    public static final float TUFT = 10.0f;
    /** How far around the bed the Gate looks for an ore. */
    public static final int ORE_REACH = 16;

    /** The ores a token asks after: the item, and the ore block names end with "<target>_ore". */
    private static final Map<Item, String> ORES = Map.of(
            Items.RAW_IRON, "iron", Items.RAW_GOLD, "gold", Items.RAW_COPPER, "copper",
            Items.COAL, "coal", Items.DIAMOND, "diamond", Items.EMERALD, "emerald",
            Items.REDSTONE, "redstone", Items.LAPIS_LAZULI, "lapis");

    /** The question a token lays, if it lays one. */
    public static Optional<DreamerState.Question> questionFor(ItemStack stack, long now) {
        // The feather is checked before the ore table, and a weather question carries no ore
        // target; answer() reads the target only for ore questions.
        if (stack.is(Items.FEATHER)) return Optional.of(new DreamerState.Question("weather", "", now));
        String ore = ORES.get(stack.getItem());
        return ore == null ? Optional.empty() : Optional.of(new DreamerState.Question("ore", ore, now));
    }

    /**
     * An offering at the loom; null for anything that is no token, so the loom's own use runs.
     * Below the rank it is refused and nothing is taken.
     */
    public static @Nullable InteractionResult offer(ItemStack stack, ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Anything that is no token returns null before the rank check, so the loom's own use runs
        // and no message is sent.
        Optional<DreamerState.Question> question = questionFor(stack, level.getGameTime());
        if (question.isEmpty()) return null;
        // This runs before the rank check, so it happens even when the offer is then refused.
        Progression.met(player, School.ONEIROMANCY);
        if (Grimoire.of(player).rank(School.ONEIROMANCY) < RANK) {
            player.sendOverlayMessage(say("too_soon", RANK));
            return InteractionResult.FAIL;
        }
        // The rank is checked before the cost, so a refused player is never charged; creative
        // players pay nothing.
        if (!player.isCreative() && !Tuft.spend(player, TUFT)) {
            player.sendOverlayMessage(say("no_tuft", Math.round(TUFT)));
            return InteractionResult.FAIL;
        }
        // The token is taken only after rank and cost have both passed, so a failed offer takes
        // nothing.
        if (!player.isCreative()) stack.shrink(1);
        DreamerState.set(player, DreamerState.of(player).asking(question));
        player.sendOverlayMessage(say("laid." + question.get().kind()));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** The Gate of Horn's answer to a question, dreamt in the bed at {@code bed}. */
    public static Component answer(ServerLevel level, BlockPos bed, DreamerState.Question question, boolean lucid) {
        if (question.kind().equals("weather")) {
            String what = level.isThundering() ? "thunder" : level.isRaining() ? "rain" : "clear";
            return say("weather." + what);
        }
        // Ores are matched by block name suffix, so "gold" finds both gold_ore and
        // nether_gold_ore.
        BlockPos found = nearest(level, bed, question.target() + "_ore");
        if (found == null) return say("place.none", Component.translatable("dream.melnevex_magic.ore." + question.target()));
        int dx = found.getX() - bed.getX();
        int dz = found.getZ() - bed.getZ();
        // The way named is the larger horizontal axis, and ties go east or west. For example dx -3
        // and dz 5 give SOUTH; the same spot as the bed gives EAST.
        Direction way = Math.abs(dx) >= Math.abs(dz)
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        // A lucid dreamer is told how far, and how deep.
        return lucid
                ? say("place." + way.getName() + ".lucid",
                        Component.translatable("dream.melnevex_magic.ore." + question.target()),
                        (int) Math.round(Math.sqrt(found.distSqr(bed))), bed.getY() - found.getY())
                : say("place." + way.getName(),
                        Component.translatable("dream.melnevex_magic.ore." + question.target()));
    }

    private static @Nullable BlockPos nearest(ServerLevel level, BlockPos bed, String suffix) {
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // This scans a cube 33 blocks on a side, 35,937 positions, on every answer.
        for (BlockPos p : BlockPos.betweenClosed(bed.offset(-ORE_REACH, -ORE_REACH, -ORE_REACH),
                bed.offset(ORE_REACH, ORE_REACH, ORE_REACH))) {
            var state = level.getBlockState(p);
            if (state.isAir()) continue;
            if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().endsWith(suffix)) continue;
            double sq = p.distSqr(bed);
            // A strict comparison keeps the first position found among equally near ores.
            if (sq < bestSq) {
                bestSq = sq;
                // betweenClosed hands back one mutable position that it reuses, so the best one
                // must be copied.
                best = p.immutable();
            }
        }
        return best;
    }

    private static Component say(String key, Object... args) {
        return Component.translatable("dream.melnevex_magic.incubation." + key, args);
    }

    private Incubation() {}
}

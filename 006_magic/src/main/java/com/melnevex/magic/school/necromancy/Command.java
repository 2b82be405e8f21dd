package com.melnevex.magic.school.necromancy;

import com.melnevex.core.bond.SummonEvent;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * How much summon weight a caster can hold at once, and what it reserves of their tuft.
 *
 * <p>The cap starts at {@link #BASE}, rises by one for each of the {@link #STEPS} arcana
 * thresholds reached and is clamped at {@link #MOST}. Each summon weighs per {@link #WEIGHTS}, or
 * by its size otherwise; the roster comes from {@link Summons}.
 *
 * <p>While summons are out, every point of weight reserves {@link #RESERVE_PERCENT} percent of
 * the caster's max tuft through a transient modifier, recomputed from the live roster on summon
 * events and shown to the caster as the command condition.
 */
public final class Command {

    /** Capacity with no arcana thresholds reached. */
    public static final int BASE = 3;

    /** The highest capacity there is. */
    public static final int MOST = 8;

    /** Arcana thresholds that each add one to the capacity, up to {@link #MOST}. */
    public static final int[] STEPS = { 10, 25, 50 };

    /** Percent of max tuft reserved per point of summon weight. */
    public static final int RESERVE_PERCENT = 8;

    /** Id of the max-tuft modifier that holds the reservation. */
    public static final Identifier RESERVE = Identifier.fromNamespaceAndPath("melnevex_magic",
            "command_reserve");

    /** Weight per entity type id, for the types not weighed by size. */
    private static final Map<String, Integer> WEIGHTS = Map.of(
            "melnevex_adventure:hollow_thrall", 2,
            "melnevex_adventure:bone_hound", 1,
            "melnevex_adventure:carrion_wing", 1,
            "melnevex_adventure:emberkin", 2,
            "melnevex_adventure:brimwarden", 4,
            "melnevex_adventure:lampwisp", 1,
            "melnevex_adventure:tallymite", 1);

    /** Weight by bounding box, for everything {@link #WEIGHTS} does not name. */
    public static int weightBySize(float width, float height) {
        // The volume is width squared times height, for example 0.6 by 0.6 by 1.8 gives 0.648.
        float volume = width * width * height;
        // Below 0.5 weighs 1, up to and including 3.0 weighs 2, and anything larger weighs 4;
        // 0.648 therefore weighs 2.
        return volume < 0.5F ? 1 : volume <= 3.0F ? 2 : 4;
    }

    /** Fraction of max tuft reserved for the given weight, at most all of it. */
    public static double reserved(int weight) {
        // Weight 5 reserves 5 * 8 / 100 = 0.4 of max tuft; weight 13 or more would give 1.04 or
        // above, so it is capped at all of it.
        return Math.min(1D, weight * RESERVE_PERCENT / 100D);
    }

    /** Capacity at the given arcana. */
    public static int capacityAt(int arcana) {
        int cap = BASE;
        // Each threshold reached adds one: arcana 25 gives 3 + 2 = 5, and arcana 50 or more gives
        // 6.
        for (int step : STEPS) if (arcana >= step) cap++;
        // With three steps the cap tops out at 6, so the clamp at MOST never lowers it.
        return Math.min(MOST, cap);
    }

    /** The player's capacity at their current arcana. */
    public static int capacity(Player player) {
        return capacityAt(CasterProgress.get().level(player));
    }

    /** Weight for a type: named in {@link #WEIGHTS} when known, size-derived otherwise. */
    public static int weight(EntityType<?> type) {
        // The lookup uses the registry key as text, such as namespace:path, so WEIGHTS keys must
        // be written in that form.
        Integer named = WEIGHTS.get(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        return named != null ? named : weightBySize(type.getWidth(), type.getHeight());
    }

    /** Total weight of the caster's current summons. */
    public static int used(UUID caster) {
        int used = 0;
        // Every summon counts, including duplicates of the same type, so the total grows with each
        // one out.
        for (Mob mob : Summons.summonsOf(caster)) used += weight(mob.getType());
        return used;
    }

    /** Whether one more of {@code type} fits beside the summons already out. */
    public static boolean room(Player player, EntityType<?> type) {
        // Landing exactly on the capacity is allowed; only going above it is refused.
        return used(player.getUUID()) + weight(type) <= capacity(player);
    }

    /**
     * The refusal message: which type was turned away, what it weighs, what is used, the
     * capacity and the current summons.
     */
    public static Component full(Player player, EntityType<?> type) {
        return Component.translatable("message.melnevex_magic.command.full", type.getDescription(),
                weight(type), used(player.getUUID()), capacity(player), using(player));
    }

    /** The current summons with their summed weight per type, in the order they were found. */
    public static Component using(Player player) {
        // A linked map keeps the types in the order the roster listed them.
        Map<EntityType<?>, Integer> answering = new LinkedHashMap<>();
        for (Mob summon : Summons.summonsOf(player.getUUID())) {
            // Weights for the same type are summed, so two bone hounds show as one entry of weight
            // 2.
            answering.merge(summon.getType(), weight(summon.getType()), Integer::sum);
        }
        MutableComponent out = Component.empty();
        boolean first = true;
        for (Map.Entry<EntityType<?>, Integer> part : answering.entrySet()) {
            if (!first) out.append(", ");
            out.append(Component.translatable("message.melnevex_magic.command.part",
                    part.getKey().getDescription(), part.getValue()));
            first = false;
        }
        // If the map stayed empty, first is still true and the none message is returned instead of
        // an empty component.
        return first ? Component.translatable("message.melnevex_magic.command.none") : out;
    }

    /**
     * Brings the reserve modifier in line with the live roster, removing it when nothing is out,
     * and returns the weight in use.
     */
    public static int reserve(ServerPlayer player) {
        int weight = used(player.getUUID());
        AttributeInstance max = player.getAttribute(MagicAttributes.MAX_TUFT);
        // Without a max-tuft attribute there is nothing to reserve against, but the weight is
        // still reported.
        if (max == null) return weight;
        // The modifier is negative, since it takes the reserved share away from max tuft.
        double want = -reserved(weight);
        AttributeModifier have = max.getModifier(RESERVE);
        // The reserve modifier is removed only when nothing is out, so it never stays behind at
        // zero.
        if (weight == 0) {
            if (have != null) max.removeModifier(RESERVE);
        } else if (have == null || have.amount() != want) {
            // Multiply-total scales the final max, so 0.4 here leaves 60 percent of max tuft
            // usable.
            max.addOrUpdateTransientModifier(new AttributeModifier(RESERVE, want,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        return weight;
    }

    static void register() {
        // Both a summon starting and a summon ending bring the reserve back in line with the live
        // roster.
        NeoForge.EVENT_BUS.addListener((SummonEvent.Summoned e) ->
                update(e.getCaster(), e.getSummon().level().getServer()));
        NeoForge.EVENT_BUS.addListener((SummonEvent.Ended e) ->
                update(e.getCaster(), e.getSummon().level().getServer()));
        Conditions.registerProvider(new ConditionProvider() {
            @Override public Identifier id() { return NecroContent.COMMAND.getId(); }
            @Override public void collect(ServerPlayer player, Sink out) {
                // Collecting the condition also refreshes the reserve, so the two always agree.
                int used = reserve(player);
                // With nothing out, no command condition is shown.
                if (used <= 0) return;
                // The reservation as a condition, filled by the share of capacity in use.
                Condition c = out.put(NecroContent.COMMAND.getId(), 1, (float) used / capacity(player),
                        Component.translatable("condition.melnevex_magic.command.until"),
                        Origin.ability(NecroContent.COMMAND.getId(),
                                Component.translatable("condition.melnevex_magic.command"), player));
                // Magnitude: weight used, capacity, current summons and the percent reserved.
                out.put(c.withMagnitude(Component.translatable("condition.melnevex_magic.command.magnitude",
                        used, capacity(player), using(player), used * RESERVE_PERCENT)));
            }
        });
    }

    /** Recomputes the caster's reserve when one of their summons appears or ends. */
    private static void update(@Nullable UUID caster, @Nullable MinecraftServer server) {
        // An event with no caster or no server is ignored.
        if (caster == null || server == null) return;
        ServerPlayer player = server.getPlayerList().getPlayer(caster);
        // A caster who is offline is skipped; their reserve is rebuilt on the next event or
        // condition collection.
        if (player != null) reserve(player);
    }

    private Command() {}
}

package com.melnevex.core.illness;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.ConditionRules;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Wires illnesses into the engine: one ticker, one end hook, and the contagion
 * sampler — plus the game rules that switch natural illness and contagion.
 *
 * <p>The ticker moves an incubating illness to symptoms, then advances its
 * stages and severity. Contagion is sampled every {@value #SAMPLE_EVERY} ticks
 * of symptomatic life.
 */
public final class IllnessSystem {

    public static final ConditionKind.Ticker TICKER = IllnessSystem::tick;
    public static final ConditionKind.EndHook ON_END = IllnessSystem::ended;

    /** Whether the world runs its own illnesses. */
    public static final GameRule<Boolean> NATURAL_ILLNESS = rule(true);

    /** Whether sick entities infect the entities around them at all. */
    public static final GameRule<Boolean> CONTAGION = rule(true);

    /**
     * Player-to-player contagion. When on, only <i>mild</i> illnesses pass
     * between players.
     */
    public static final GameRule<Boolean> PLAYER_CONTAGION = rule(true);

    /** Ticks between contagion samples. */
    static final int SAMPLE_EVERY = 40;

    private IllnessSystem() {}

    /** Wires immunity, the core catalog, the game rules, and the test batches. */
    public static void init(IEventBus modBus) {
        Immunity.register(modBus);
        CoreIllnesses.register(modBus);
        modBus.addListener((RegisterEvent e) -> {
            e.register(Registries.GAME_RULE, id("natural_illness"), () -> NATURAL_ILLNESS);
            e.register(Registries.GAME_RULE, id("contagion"), () -> CONTAGION);
            e.register(Registries.GAME_RULE, id("player_contagion"), () -> PLAYER_CONTAGION);
        });
        IllnessGameTests.install(modBus);
    }

    /** Whether this level runs its own illnesses. */
    public static boolean natural(ServerLevel level) {
        return level.getGameRules().get(NATURAL_ILLNESS);
    }

    // --- The ticker, and the hooks ------------------------------------------

    static void tick(ServerLevel level, LivingEntity holder, Condition c) {
        // A kind that is no longer a registered illness is left untouched here.
        Illness illness = Illnesses.get(c.kind()).orElse(null);
        if (illness == null) {
            return;
        }
        long now = level.getGameTime();
        Illnesses.State state = Illnesses.state(c);
        // Hidden or stage-less illnesses are still incubating.
        boolean incubating = c.stage() <= 0 || c.hidden();
        if (!incubating) {
            // Symptomatic: advance the stage, track severity, and spread.
            int stageTicks = ConditionResist.stageTicks(illness.stageTicks(), c);
            int stage = ConditionResist.openStage(holder, c, ConditionRules.stageAt(
                    c.stage(), c.startedAt(), stageTicks, illness.stages(), now));
            // The stage is written only when it moves, so an unchanged stage costs no update.
            if (stage != c.stage()) {
                Conditions.setStage(holder, c.kind(), stage);
            }
            float severity = IllnessMath.severity(c.startedAt(), c.endsAt(), now);
            // Severity is written only when a whole percentage changes.
            if (severity >= 0 && Math.round(severity * 100) != Math.round(c.severity() * 100)) {
                Conditions.update(holder, c.kind(), old -> old.withSeverity(severity));
            }
            // Sampling keys off time since symptoms began, so with the ticker running every 20
            // ticks this hits every 40 ticks only while the offset from startedAt stays on that
            // grid.
            if (c.contagious() && illness.spreads() && (now - c.startedAt()) % SAMPLE_EVERY == 0) {
                sample(level, holder, c, illness);
            }
            return;
        }
        // Incubation waits for symptomsAt; a condition with no stored state reads symptomsAt as 0
        // and so shows on its first tick.
        if (now < state.symptomsAt()) {
            return;
        }
        show(holder, c, illness, state, now);
    }

    /** The incubation's end: the illness starts running its own course. */
    private static void show(LivingEntity holder, Condition c, Illness illness,
            Illnesses.State state, long now) {
        // A bound illness, one started by strike, never becomes contagious even if the pathogen
        // spreads.
        boolean spreads = !state.bound() && illness.spreads();
        // startedAt is reset to now, so stage timing, severity and the contagion sample all count
        // from the onset of symptoms, not from infection.
        Conditions.update(holder, c.kind(), old -> old
                .withHidden(false)
                .withStage(Math.max(1, old.stage()))
                .withStartedAt(now)
                .withSeverity(0)
                .withContagious(spreads));
    }

    /**
     * Runs for every end of an illness condition; only expiry and cure get past the first check.
     */
    private static void ended(LivingEntity holder, Condition c, EndReason reason) {
        // Only expiry and cure grant immunity.
        if (reason != EndReason.EXPIRED && reason != EndReason.CURED) {
            return;
        }
        // An illness that never showed symptoms grants no immunity.
        if (c.stage() < 1) {
            return;
        }
        int ticks = Illnesses.state(c).immunity();
        // Zero immunity ticks grant nothing; negative ticks are passed on and become permanent
        // immunity.
        if (ticks != 0) {
            Illnesses.immunise(holder, c.kind(), ticks);
        }
    }

    // --- Contagion ----------------------------------------------------------

    /**
     * Samples the entities around a contagious holder: any living entity inside
     * the illness's reach is exposed, at the distance-fading chance of
     * {@link IllnessMath#chanceAt}. Player-to-player contagion is gated by
     * {@link #PLAYER_CONTAGION} and by the illness being mild.
     */
    public static void sample(ServerLevel level, LivingEntity holder, Condition c, Illness illness) {
        // These checks repeat the ticker's, so a direct call to sample obeys the same gates.
        if (!c.contagious() || Illnesses.state(c).bound() || !illness.spreads()) {
            return;
        }
        // A masked holder spreads nothing, and a masked neighbour below takes nothing.
        if (!level.getGameRules().get(CONTAGION) || Illnesses.masked(holder)) {
            return;
        }
        AABB box = holder.getBoundingBox().inflate(illness.reach());
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != holder && e.isAlive());
        // The budget counts entities visited, skipped ones included, so at most SAMPLES neighbours
        // are looked at per sample, in the order the level returns them.
        int budget = Illnesses.SAMPLES;
        for (LivingEntity other : near) {
            if (budget-- <= 0) {
                break;
            }
            if (!reaches(level, holder, other, illness) || Illnesses.masked(other)) {
                continue;
            }
            // Distance is measured from the holder's position, while the search box grows out from
            // its bounding box by reach.
            double chance = IllnessMath.chanceAt(illness.chance(),
                    Math.sqrt(other.distanceToSqr(holder)), illness.reach());
            Illnesses.expose(other, illness, Origin.of(holder, other), chance);
        }
    }

    /** Whether contagion can cross between these two entities at all. */
    static boolean reaches(ServerLevel level, LivingEntity holder, LivingEntity other, Illness illness) {
        // Contagion is gated only when both sides are players; any other pair always reaches.
        if (!(holder instanceof Player) || !(other instanceof Player)) {
            return true;
        }
        return level.getGameRules().get(PLAYER_CONTAGION) && illness.mild();
    }

    /**
     * All three rules share the PLAYER category and store true as 1 and false as 0.
     */
    private static GameRule<Boolean> rule(boolean value) {
        return new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.BOOL,
                BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean, Codec.BOOL,
                b -> b ? 1 : 0, value, FeatureFlagSet.of());
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}

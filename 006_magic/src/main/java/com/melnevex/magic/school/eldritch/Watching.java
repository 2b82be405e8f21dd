package com.melnevex.magic.school.eldritch;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.nerve.NerveSources;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The Watched mark ({@link EldritchConditions#WATCHED}): hostile mobs
 * notice the marked player more easily and a few nearby ones turn on them.
 * Insight held in the dark can bring the mark on by itself.
 */
final class Watching {

    static void register() {
        NeoForge.EVENT_BUS.addListener(LivingEvent.LivingVisibilityEvent.class, Watching::seen);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Watching::inTheDark);
    }

    /**
     * Turns at most two nearby hostile mobs without a target onto the
     * player, if they can see and attack them. Reach is 12 blocks, plus 8
     * per stage above the first.
     */
    static void watched(ServerLevel level, LivingEntity holder,
                        Condition condition) {
        if (!(holder instanceof ServerPlayer player)
                || player.isCreative() || player.isSpectator()) return;
        // Stage 1 reaches 12 blocks, stage 2 reaches 20 and stage 3 reaches 28; a stage below 1
        // counts as 1.
        int reach = 12
                + 8
                * (Math.max(1, condition.stage()) - 1);
        // The box is a cube; the distance check trims it to a sphere.
        List<Mob> near = level.getEntitiesOfClass(
                Mob.class,
                new AABB(player.blockPosition()).inflate(reach),
                m -> m instanceof Enemy
                        && m.isAlive() && m.getTarget() == null
                        && m.distanceTo(player) <= reach);
        int turned = 0;
        for (Mob mob : near) {
            // At most two mobs turn each time this is called, however many are in reach.
            if (turned >= 2) break;
            // Mobs that fail the sight or attack checks do not use up either of the two turns.
            if (mob.hasLineOfSight(player) && mob.canAttack(player)
                    && Allegiance.mayTarget(mob, player)) {
                mob.setTarget(player);
                turned++;
            }
        }
    }

    /**
     * While the mark holds, hostiles see the player better: a reduced
     * visibility is undone, at most by a factor of 4.
     */
    private static void seen(LivingEvent.LivingVisibilityEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        if (!(event.getLookingEntity() instanceof Enemy)) return;
        if (!EldritchConditions.has(entity, EldritchConditions.WATCHED)) return;
        double current = event.getVisibilityModifier();
        // Only a reduced visibility is raised; 0 or 1 and above are left alone. For example 0.5
        // becomes 1, and 0.1 is raised only by 4 to 0.4.
        if (current > 0.0 && current < 1.0) {
            event.modifyVisibility(Math.min(1.0 / current, 4.0));
        }
    }

    /**
     * A player holding Insight in the dark (light 3 or less) may become
     * Watched, checked every 600 ticks.
     */
    private static void inTheDark(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = player.level().getGameTime();
        // Offset by id so players are not all checked on the same tick.
        if ((now + player.getId()) % 600 != 0
                || player.isCreative() || player.isSpectator()) return;
        int insight = Insight.get(player);
        if (insight <= 0
                || EldritchConditions.has(player, EldritchConditions.WATCHED)
                || NerveSources.light(player) > 3
                || player.getRandom().nextDouble() >= EldritchRules.watchedChance(insight)) {
            return;
        }
        // The mark lasts 600 ticks, one check period, so it can run out before the next roll.
        watch(player, EldritchRules.watchedStage(insight),
                600, Origin.ability(
                        Insight.ID, Component.translatable(
                                "condition.melnevex_magic.watched.by_insight", insight), player));
    }

    /**
     * Applies the Watched mark to {@code player}, stage clamped to 1..3;
     * true if it was applied.
     */
    static boolean watch(ServerPlayer player, int stage, int ticks, Origin origin) {
        return Conditions.apply(player, EldritchConditions.WATCHED.get(),
                Math.clamp(stage, 1, 3), ticks, origin).isPresent();
    }

    private Watching() {
    }
}

package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.progress.Grimoire;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

import org.jspecify.annotations.Nullable;

/**
 * Charms: a beguiled mob follows the one who charmed it and will not turn on them, up to the
 * charm ladder ({@link MindRules#levelCap}) and the follower cap ({@link MindRules#charmCap}).
 * When the charm runs out the mob is resentful, and hunts its charmer for a while.
 */
public final class Charms {

    /** How many times each mob fell to a charm, for the diminishing ladder. */
    private static final Map<UUID, Integer> FELL = new ConcurrentHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Charms::noTurning);
    }

    /** Why fear or a charm from this caster cannot take this mob, or null. */
    public static @Nullable Component whyNotFear(ServerPlayer caster, LivingEntity target, double power) {
        // A player has no mob rank, so the ladder never refuses one.
        if (target instanceof Player) return null;
        MobRank.Rank rank = MobRank.of(target);
        int cap = MindRules.levelCap(Grimoire.arcana(caster), power);
        // Elite and champion mobs reach the cap check as one flag.
        if (MindRules.withinCap(rank.level(), rank.elite() || rank.champion(), cap)) return null;
        return Component.translatable("message.melnevex_magic.mind.too_strong", target.getName(), rank.level(), cap);
    }

    /** Beguiles a mob for the caster; returns the ticks it holds, 0 when it did not take. */
    public static int beguile(CastContext ctx, ServerPlayer caster, LivingEntity target, double power, double duration) {
        if (!(target instanceof Mob mob)) {
            tell(ctx, caster, "beguile.not_a_mob", target.getName());
            return 0;
        }
        Component why = whyNotFear(caster, target, power);
        if (why != null) {
            if (!ctx.quiet()) caster.sendOverlayMessage(why);
            return 0;
        }
        // A mob bound to someone else is refused, but one already bound to this caster may be
        // charmed again.
        if (Bonds.of(mob).isPresent() && !Bonds.boundTo(mob, caster)) {
            tell(ctx, caster, "beguile.bound", target.getName());
            return 0;
        }
        // Recharming your own follower skips the cap, so a charm can be renewed while the caster
        // is at the cap.
        if (!Bonds.boundTo(mob, caster) && followers(caster) >= MindRules.charmCap(Grimoire.arcana(caster))) {
            tell(ctx, caster, "beguile.cap", MindRules.charmCap(Grimoire.arcana(caster)));
            return 0;
        }
        // A mob that was never charmed starts at 0 falls, and each earlier fall feeds the
        // diminishing factor.
        double factor = MindRules.diminishing(FELL.getOrDefault(mob.getUUID(), 0));
        int ticks = (int) Math.round(MindRules.ticks(MindRules.BEGUILE_TICKS, duration) * factor);
        // Rounding reaches 0 once the factor is small enough, and that is reported as wariness
        // rather than resistance.
        if (ticks <= 0) {
            tell(ctx, caster, "beguile.wary", target.getName());
            return 0;
        }
        // An empty result means the condition did not take.
        if (ctx.condition(mob, MindConditions.BEGUILED.get(), 1, ticks).isEmpty()) {
            tell(ctx, caster, "resisted", target.getName());
            return 0;
        }
        // The fall is counted only after the condition took, so a resisted charm does not climb
        // the ladder.
        FELL.merge(mob.getUUID(), 1, Integer::sum);
        Bonds.bind(mob, caster, BondKinds.SUBORDINATE);
        // Aim at the caster is dropped and any leftover resentment ended, so a recharmed mob does
        // not hunt its new master.
        if (mob.getTarget() == caster) mob.setTarget(null);
        Conditions.end(mob, MindConditions.RESENTFUL.getId(), EndReason.REMOVED);
        return ticks;
    }

    /** How many mobs near the caster are beguiled by them. */
    static int followers(ServerPlayer caster) {
        // Only bound mobs within command reach are counted, so a follower left far away frees a
        // slot.
        return Command.yours(caster).size();
    }

    /** Beguiled, every 10 ticks: keep close to the charmer and drop any aim at them. */
    public static void tick(ServerLevel level, LivingEntity holder, Condition active) {
        if (!(holder instanceof Mob mob)) return;
        Entity master = Bonds.masterEntity(mob);
        if (!(master instanceof LivingEntity charmer)) return;
        // This is cleared before the command check, so even a commanded mob never keeps its
        // charmer as a target.
        if (mob.getTarget() == charmer) mob.setTarget(null);
        // A mob under command is left to its order.
        if (Conditions.has(mob, MindConditions.COMMANDED.getId())) return;
        // The mob moves only when it has no target and is farther than FOLLOW_BLOCKS but nearer
        // than CHARM_REACH; outside that band it stays put.
        if (mob.getTarget() == null && mob.distanceTo(charmer) > MindRules.FOLLOW_BLOCKS
                && mob.distanceTo(charmer) < MindRules.CHARM_REACH) {
            mob.getNavigation().moveTo(charmer, 1.1);
        }
    }

    /** The charm ended: the bond goes, and the mob resents its charmer unless cured. */
    public static void ended(LivingEntity holder, Condition ended, EndReason reason) {
        // The bond is released for every end reason, before the resentment check.
        Bonds.release(holder);
        // A charm that was cured or removed, or one whose mob died, leaves no resentment; one that
        // expires does.
        if (reason == EndReason.CURED || reason == EndReason.REMOVED || !holder.isAlive()) return;
        // Resentment keeps the charm's origin, which resentful() uses to find whom to hunt.
        Conditions.apply(holder, MindConditions.RESENTFUL.get(), 1, MindRules.RESENTFUL_TICKS, ended.origin());
    }

    /** Resentful, every second: for its first minute, hunt the charmer when near. */
    public static void resentful(ServerLevel level, LivingEntity holder, Condition active) {
        if (!(holder instanceof Mob mob)) return;
        // Once RESENTFUL_HUNT_TICKS have passed since it began, the mob stops hunting even while
        // the condition lasts.
        if (level.getGameTime() - active.startedAt() > MindRules.RESENTFUL_HUNT_TICKS) return;
        // If the origin names no entity, or one that is unloaded, dead or out of reach, nothing
        // changes.
        active.origin().entity().map(level::getEntity)
                .filter(e -> e instanceof LivingEntity l && l.isAlive() && mob.distanceTo(l) < MindRules.CHARM_REACH)
                .ifPresent(e -> mob.setTarget((LivingEntity) e));
    }

    /** A beguiled mob never picks its charmer as a target. */
    private static void noTurning(LivingChangeTargetEvent event) {
        LivingEntity who = event.getEntity();
        LivingEntity target = event.getNewAboutToBeSetTarget();
        // A null new target passes through, and the client side is left alone.
        if (target == null || who.level().isClientSide()) return;
        // This applies only while beguiled, so a resentful mob may still target its former
        // charmer.
        if (Conditions.has(who, MindConditions.BEGUILED.getId()) && Bonds.boundTo(who, target)) {
            event.setCanceled(true);
        }
    }

    private static void tell(CastContext ctx, ServerPlayer caster, String key, Object... args) {
        // Keys sit under message.melnevex_magic.mind., and quiet casts say nothing.
        if (!ctx.quiet()) caster.sendOverlayMessage(Component.translatable("message.melnevex_magic.mind." + key, args));
    }

    private Charms() {}
}

package com.melnevex.magic.school.mind;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * What fear does once it lands.
 *
 * <ul>
 * <li><b>Dread</b> — the holder cannot take its frightener as a target ({@link #noTurning}); mobs drop it and run
 *     away from it ({@link #flee}).</li>
 * <li><b>Daunt</b> — the holder cannot strike or damage the one who daunted it ({@link #noStriking},
 *     {@link #dauntGuard}); the first real damage the holder takes ends the daunt ({@link #hitEndsDaunt}). Repeated
 *     daunts on a player diminish ({@link #daunt}).</li>
 * </ul>
 */
public final class Fear {

    /** When the current diminishing window began, and how many daunts have been counted in it. */
    private record Window(long since, int hits) {}
    private static final Map<UUID, Window> DAUNTED = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingChangeTargetEvent.class, Fear::noTurning);
        NeoForge.EVENT_BUS.addListener(Fear::noStriking);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingIncomingDamageEvent.class, Fear::dauntGuard);
        // Runs at LOWEST, after dauntGuard at HIGH, so a blocked hit from the daunted holder's
        // target never counts as real damage.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, Fear::hitEndsDaunt);
        // The diminishing window is dropped on logout, so logging back in starts a fresh count.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                e -> DAUNTED.remove(e.getEntity().getUUID()));
    }

    /** The entity behind a condition's origin: an online player first, else an entity in this level. */
    static @Nullable Entity frightener(ServerLevel level, Condition condition) {
        Optional<UUID> origin = condition.origin().entity();
        if (origin.isEmpty()) return null;
        ServerPlayer asPlayer = level.getServer().getPlayerList().getPlayer(origin.get());
        return asPlayer != null ? asPlayer : level.getEntity(origin.get());
    }

    /** Dread's ticker: drop the frightener as target and walk away from it, repathing when idle or every 20 ticks. */
    static void flee(ServerLevel level, LivingEntity holder, Condition condition) {
        if (!(holder instanceof Mob mob)) return;
        Entity frightener = frightener(level, condition);
        // A frightener in another level, or one not found, is skipped, so the mob does not try to
        // flee toward coordinates in a different world.
        if (frightener == null || frightener.level() != level) return;
        if (mob.getTarget() == frightener) mob.setTarget(null);
        // Navigation is repathed when the path is finished or every 20 game ticks, so the flee
        // target keeps up with a frightener that moves.
        if (mob instanceof PathfinderMob pf && (pf.getNavigation().isDone() || level.getGameTime() % 20L == 0L)) {
            Vec3 away = DefaultRandomPos.getPosAway(pf, 16, 7, frightener.position());
            if (away != null) {
                pf.getNavigation().moveTo(away.x, away.y, away.z, 1.3);
            }
        }
    }

    /**
     * Apply daunt with diminishing returns: daunts within 360 ticks of the first are scaled by
     * {@link MindRules#diminishing}. Returns the ticks applied, 0 if fully diminished, -1 if the condition did not land.
     */
    static int daunt(ServerPlayer target, int ticks, Function<Integer, Optional<Condition>> apply) {
        long now = target.level().getGameTime();
        Window w = DAUNTED.get(target.getUUID());
        // A window is reset once more than 360 ticks have passed since it began. Later daunts do
        // not extend it.
        if (w == null || now - w.since() > 360L) w = new Window(now, 0);
        double factor = MindRules.diminishing(w.hits());
        // The hit is counted even when the factor is zero or the condition fails to land, so
        // blocked attempts still use up the window.
        DAUNTED.put(target.getUUID(), new Window(w.since(), w.hits() + 1));
        if (factor <= 0) return 0;
        // The result is at least 1 tick. For example, 100 ticks at a factor of 0.5 gives 50.
        int scaled = (int) Math.max(1, Math.round(ticks * factor));
        return apply.apply(scaled).isPresent() ? scaled : -1;
    }

    /** Dread's seal: the dreaded holder cannot take its frightener as a target. */
    private static void noTurning(LivingChangeTargetEvent event) {
        LivingEntity holder = event.getEntity();
        LivingEntity incoming = event.getNewAboutToBeSetTarget();
        if (incoming == null || !(holder.level() instanceof ServerLevel)) return;
        Conditions.get(holder, MindConditions.DREAD.getId()).ifPresent(c -> {
            // Cancelled only when the new target is the entity recorded as the dread's origin; any
            // other target is allowed.
            if (c.origin().entity().map(incoming.getUUID()::equals).orElse(false)) {
                event.setCanceled(true);
            }
        });
    }

    /** Daunt: a daunted player cannot attack the one who daunted them. */
    private static void noStriking(AttackEntityEvent event) {
        if (daunting(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /** Daunt's guard: damage from a daunted living attacker to the one who daunted it does not land. */
    private static void dauntGuard(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof LivingEntity attacker && daunting(attacker, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** The first real damage the daunted holder takes ends the daunt. */
    private static void hitEndsDaunt(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // A cancelled or zero-damage hit does not end the daunt.
        if (holder.level().isClientSide() || event.isCanceled() || event.getAmount() <= 0f) return;
        if (MindConditions.has(holder, MindConditions.DAUNT)) {
            Conditions.end(holder, MindConditions.DAUNT.getId(), EndReason.REMOVED);
        }
    }

    private static boolean daunting(LivingEntity source, Entity target) {
        if (source.level().isClientSide()) return false;
        return Conditions.get(source, MindConditions.DAUNT.getId())
                .map(c -> c.origin().entity().map(target.getUUID()::equals).orElse(false))
                .orElse(false);
    }

    private Fear() {}
}

package com.melnevex.core.condition;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.resist.ResistedEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Installs the condition system on the NeoForge buses: the kind registry and the attachment,
 * the game tests, the {@linkplain EffectBridge vanilla-effect bridges}, the resist and cure paths,
 * the per-entity tick, and the server
 * {@linkplain #collect(ServerPlayer, ConditionProvider, long) reconciliation} with the
 * registered {@linkplain Conditions#registerProvider providers}.
 */
public final class ConditionSystem {

    /** Ticks between each living entity's origin-ledger and modifier checks. */
    private static final int CHECK_EVERY = 20;

    private ConditionSystem() {}

    public static void init(IEventBus modBus) {
        ConditionKinds.register(modBus);
        ConditionData.register(modBus);
        ConditionGameTests.install(modBus);
        ConditionResistGameTests.install(modBus);
        CureGameTests.install(modBus);

        NeoForge.EVENT_BUS.addListener(EffectBridge::onAdded);
        NeoForge.EVENT_BUS.addListener(EffectBridge::onRemove);
        NeoForge.EVENT_BUS.addListener(EffectBridge::onExpired);
        NeoForge.EVENT_BUS.addListener(ConditionSystem::resisted);
        NeoForge.EVENT_BUS.addListener(Cures::onFinishUsing);
        NeoForge.EVENT_BUS.addListener(ConditionSystem::tickEntity);
        NeoForge.EVENT_BUS.addListener(ConditionSystem::tickServer);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) Conditions.resync(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) Conditions.resync(player);
        });
        NeoForge.EVENT_BUS.addListener(ConditionSystem::respawned);
    }

    /**
     * Applies the kind's {@link ConditionKind#keepsOnDeath() death rule} and replays the
     * survivors' attribute modifiers onto the new instance, then resyncs the player.
     * A conquered End return keeps everything.
     */
    private static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // A conquered End return is not a death, so the death rule is skipped and nothing is
        // pruned or replayed.
        if (!event.isEndConquered()) {
            ConditionList list = ConditionData.get(player);
            ConditionList kept = list.survivors(ConditionKinds::keepsOnDeath);
            // Writing only on change avoids a data write and sync when every condition survives.
            if (!kept.equals(list)) ConditionData.set(player, kept);
            // Attribute modifiers are transient and do not carry over to the respawned player, so
            // each survivor's modifiers are written again from its stored state.
            for (Condition c : kept.stored()) {
                ConditionKinds.get(c.kind()).ifPresent(k -> Conditions.applyModifiers(player, k, c));
            }
        }
        Conditions.resync(player);
    }

    // ---- per-entity ticking ----------------------------------------------------------------

    private static void tickEntity(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity holder)) return;
        if (!(holder.level() instanceof ServerLevel level)) return;
        // Entities that never held conditions have no attachment: nothing to tick.
        ConditionList list = holder.getExistingDataOrNull(ConditionData.CONDITIONS.get());
        if (list == null) return;
        long now = level.getGameTime();
        // Per-entity stagger so entities do not all run their checks on the same tick.
        boolean check = (now + holder.getId()) % CHECK_EVERY == 0;
        // Drop origin entries whose effect is no longer present; staggered with the other checks.
        if (check && !list.effects().isEmpty()) dropStaleOrigins(holder, list);
        // The list is re-read because dropStaleOrigins may have replaced the attachment value
        // captured above.
        List<Condition> stored = ConditionData.get(holder).stored();
        if (stored.isEmpty()) return;
        // Expired conditions are collected and finished after the loop, so the stored list is
        // never changed mid-loop by a removal.
        List<Condition> ending = new ArrayList<>();
        for (Condition c : stored) {
            if (c.expired(now)) {
                ending.add(c);
                continue;
            }
            Optional<ConditionKind> found = ConditionKinds.get(c.kind());
            if (found.isEmpty()) continue; // unknown kind: nothing to advance
            ConditionKind kind = found.get();
            if (kind.stageTicks() > 0) {
                // The stage is derived from the start time and the resist-adjusted stage length,
                // then capped by kind.stages().
                int stage = ConditionRules.stageAt(
                        c.stage(), c.startedAt(), ConditionResist.stageTicks(kind.stageTicks(), c), kind.stages(), now);
                // Resistance may hold the stage back, so the raw clock stage passes through
                // openStage before it is stored.
                stage = ConditionResist.openStage(holder, c, stage);
                if (stage != c.stage()) Conditions.setStage(holder, c.kind(), stage);
            }
            // The ticker fires every tickEvery ticks counted from the start, but never on the
            // start tick itself.
            if (kind.ticker().isPresent() && (now - c.startedAt()) % kind.tickEvery() == 0 && now > c.startedAt()) {
                // Tick the stored instance: an earlier step in this loop may have changed it
                // since `c` was read, and the callback must see the condition as it is now.
                Condition current = Conditions.get(holder, c.kind()).orElse(c);
                kind.ticker().get().tick(level, holder, current);
            }
            // A modifier that scales with a value the condition carries (resist, severity, stage)
            // is not recomputed on its own: the attribute holds whatever the application
            // wrote until something writes it again. Re-derive it on the stagger.
            if (check && !kind.modifiers().isEmpty()) {
                Conditions.applyModifiers(holder, kind, Conditions.get(holder, c.kind()).orElse(c));
            }
        }
        // Each ending condition is re-read and checked again, since a ticker or stage change
        // earlier in this tick may have replaced or refreshed it.
        for (Condition c : ending) {
            Conditions.get(holder, c.kind())
                    .filter(cur -> cur.expired(now))
                    .ifPresent(e -> Conditions.finish(holder, e, EndReason.EXPIRED));
        }
    }

    /** Records a blocked application on the player as a recent end. */
    static void resisted(ResistedEvent event) {
        if (!event.getResult().blocked() || !(event.getTarget() instanceof ServerPlayer target)) return;
        // The id names a kind or a vanilla effect. An effect's polarity comes from its category;
        // a kind's stage is reported one below in the event, so it is added back here.
        Identifier id = event.getAilment();
        Optional<ConditionKind> kind = ConditionKinds.get(id);
        Optional<Holder.Reference<MobEffect>> effect = kind.isPresent()
                ? Optional.empty()
                : BuiltInRegistries.MOB_EFFECT.get(id);
        Polarity polarity = effect
                .map(e -> Polarity.of(e.value().getCategory()))
                .orElseGet(() -> kind.map(ConditionKind::polarity).orElse(Polarity.BANE));
        // Kind stages start at one while the event reports them zero-based; an event level of 0
        // for a kind is recorded here as stage 1.
        int level = effect.isPresent() ? event.getLevel() : event.getLevel() + 1;
        long now = target.level().getGameTime();
        RecentEnd blocked = new RecentEnd(
                id, effect.isPresent(), level, polarity, EndReason.RESISTED, now,
                Optional.of(ConditionResist.blockedBy(event.getResult())));
        ConditionData.set(target, ConditionData.get(target).withRecent(blocked, now));
    }

    /** Prunes origin ledgers for vanilla effects that are no longer active; runs on the check stagger. */
    private static void dropStaleOrigins(LivingEntity holder, ConditionList list) {
        ConditionList next = list;
        // Iterating the original list while building next keeps the loop off the map being
        // replaced.
        for (Identifier id : list.effects().keySet()) {
            Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.get(id);
            // Still active? Keep. Unregistered or already gone? Drop its origins.
            if (!effect.isEmpty() && holder.hasEffect(effect.get())) continue;
            next = next.withoutEffect(id);
        }
        // Reference inequality means at least one entry was dropped; otherwise nothing is written.
        if (next != list) ConditionData.set(holder, next);
    }

    // ---- providers (server, polled) --------------------------------------------------------

    private static void tickServer(ServerTickEvent.Post event) {
        List<ConditionProvider> providers = Conditions.providers();
        if (providers.isEmpty()) return;
        MinecraftServer server = event.getServer();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            long now = player.level().getGameTime();
            for (ConditionProvider provider : providers) {
                // Per-player stagger so players do not all collect on the same tick.
                int period = Math.max(1, provider.period());
                if ((now + player.getId()) % period != 0) continue;
                // One provider throwing is logged and does not stop the other providers or
                // players.
                try {
                    collect(player, provider, now);
                } catch (RuntimeException e) {
                    MelneVexCore.LOGGER.error(
                            "Condition provider {} failed for {}", provider.id(), player.getName().getString(), e);
                }
            }
        }
    }

    /** One player's reconciliation with one provider: adopt, replace, and clear as reported. */
    static void collect(ServerPlayer player, ConditionProvider provider, long now) {
        // Keyed by kind, so a second report of the same kind in one collect call replaces the
        // first.
        Map<Identifier, Condition> reported = new LinkedHashMap<>();
        provider.collect(player, new ConditionProvider.Sink() {
            @Override
            public Condition put(Identifier kind, int stage, float severity, Component until, Origin origin) {
                Polarity polarity = ConditionKinds.get(kind)
                        .map(ConditionKind::polarity).orElse(Polarity.BANE);
                // Provider conditions have no tick limit; a tick count of -1 is passed for it.
                Condition c = Condition.of(kind, polarity, origin, now, -1)
                        .withStage(stage)
                        .withSeverity(severity);
                if (until != null) c = c.withUntil(until);
                put(c);
                // Return the stored copy, which carries the provider id.
                return reported.get(kind);
            }

            @Override
            public void put(Condition condition) {
                reported.put(condition.kind(), condition.withProvider(provider.id()));
            }
        });
        // Conditions this provider no longer reports: they are gone.
        for (Condition old : ConditionData.get(player).stored()) {
            if (old.provider().equals(Optional.of(provider.id())) && !reported.containsKey(old.kind())) {
                Conditions.finish(player, old, EndReason.PROVIDER);
            }
        }
        // Everything reported: adopt new arrivals; for a re-report from the same provider keep the
        // original start time and origin time; leave unchanged ones be.
        for (Condition c : reported.values()) {
            Optional<Condition> old = Conditions.get(player, c.kind());
            if (old.isPresent() && same(old.get(), c)) continue; // unchanged: stays quiet
            // A re-report keeps the earlier start time and origin time, so stage clocks and origin
            // ages do not restart each poll.
            Condition next = old.filter(o -> o.provider().equals(c.provider()))
                    .map(o -> c.withStartedAt(o.startedAt()).withOrigin(c.origin().withWhen(o.origin().when())))
                    .orElse(c);
            // A condition held by another provider or with no provider goes through apply, which
            // runs resistance and the stacking rule.
            if (old.isPresent() && old.get().provider().equals(c.provider())) {
                // Same provider, something changed: update in place without an Applied event.
                Conditions.update(player, c.kind(), o -> next);
            } else {
                Conditions.apply(player, next);
            }
        }
    }

    /** Whether a re-report changed anything worth an event (severity at a whole-percent grain). */
    static boolean same(Condition a, Condition b) {
        return a.stage() == b.stage()
                && a.until().equals(b.until())
                && a.magnitude().equals(b.magnitude())
                && Math.round(a.severity() * 100) == Math.round(b.severity() * 100)
                && a.hidden() == b.hidden()
                && a.polarity() == b.polarity()
                && a.cures().equals(b.cures())
                && a.contagious() == b.contagious()
                && a.provider().equals(b.provider())
                && a.endsAt() == b.endsAt();
    }
}

package com.melnevex.core.nerve;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.Resistances;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Nerve: one meter, and everything that runs off it.
 *
 * <p>Sources drain and restore it each tick; attacks, prices and sights move it directly. When it
 * empties, you <em>break</em>: some find resolve and come back with a random virtue, the rest are
 * overwhelmed until the condition lets go or an ally steadies them, and then find their footing.</p>
 */
public final class NerveSystem {

    /**
     * Static entry points only.
     */
    private NerveSystem() { }

    /** How a change is applied. */
    public enum Mode {
        /** A cost paid on purpose. */
        PRICE,

        /** A loss with no resistance applied. */
        STRAIN,

        /** Someone hurt you: mind resistance and the PvP taper apply, unless it was your own doing. */
        ATTACK,

        /** A gain. */
        RESTORE
    }

    /** Nerve given back on recovering from a break. */
    public static final Identifier REFILL = NerveKinds.id("refill");

    /**
     * A flash of courage out of a bad moment: instead of being overwhelmed, one virtue drawn at
     * random from {@link NerveKinds#VIRTUES}.
     */
    public static final Identifier RESOLVE = NerveKinds.id("resolve");

    /** Steadied out of {@link NerveKinds#OVERWHELMED} by the party. */
    public static final Identifier STEADIED = NerveKinds.id("steadied");


    /// - reading it ---------------------------------------------------------------

    /**
     * The whole nerve record. On the client, a default until the server has sent one.
     */
    public static NerveState state(Player player) {
        // The client never creates the attachment; a player with none yet shares one default
        // instance, which must not be written to.
        return player.level().isClientSide()
                ? player.getExistingData(NerveSync.TYPE).orElse(CLIENT_DEFAULT)
                : player.getData(NerveSync.TYPE);
    }

    /** What the client shows before the server has said anything: full. */
    private static final NerveState CLIENT_DEFAULT = new NerveState();

    public static float max(Player player) {
        AttributeInstance attribute = player.getAttribute(MagicAttributes.MAX_NERVE);
        // Without the attribute the maximum is 100; with it, never below 1, so ratios against max
        // never divide by zero.
        return attribute == null ? 100.0F : (float) Math.max(1D, attribute.getValue());
    }

    public static float value(Player player) {
        float max = max(player);
        // -1 is the fresh character that has never been counted: an unknown, not a commitment.
        float v = state(player).value;
        // A stored value above a lowered maximum reads as the maximum, without being written back.
        return v == -1F ? max : Math.min(v, max);
    }

    /** Broken and behind glass. See {@link NerveKinds#OVERWHELMED}. */
    public static boolean overwhelmed(Player player) {
        return Conditions.has(player, NerveKinds.OVERWHELMED);
    }

    public static boolean footing(Player player) {
        return Conditions.has(player, NerveKinds.FOUND_FOOTING);
    }

    /**
     * Is this a game that counts nerve at all? Asked of the level on the server.
     */
    public static boolean enabled(Player player) {
        if (player.level() instanceof ServerLevel level) {
            // On the server the level's setting decides, not the last value put in the state.
            return CoreNerve.strain(level);
        }
        // Viewed from the wearer's own client: be honest about what the server last said, rather
        // than what this machine's config happens to believe.
        return state(player).enabled;
    }

    /** Is this player counted right now at all? Alive, and somewhere it means anything. */
    static boolean counts(ServerPlayer player) {
        // Also false whenever nerve is off for the level, so every change, sight and pay check is
        // a no-op then.
        return player.isAlive() && !player.isCreative() && !player.isSpectator()
                && CoreNerve.strain(player.level());
    }

    /**
     * One tick of everything, against one second of nerve.
     *
     * <p>The sources are collected whatever footing is, and only their <em>effect</em> is scaled:
     * you can still see what is draining you while found footing protects you from it.</p>
     */
    static void tick(ServerPlayer player) {
        NerveState s = state(player);
        long now = player.level().getGameTime();

        // Stamped before anything else, whatever happens below.
        s.tickedAt = now;

        float max = max(player);

        // Off is off: settle the reading with nothing moving it, and report no lines at all.
        if (!CoreNerve.strain(player.level())) {
            // All rates are zero, so the reading only settles; the flag right after 0F is false
            // here and true for the counted tick.
            NerveMath.Second off = NerveMath.second(value(player),
                    max, 0F, 0F, 0F, false, false, false, false, 1F);
            s.enabled = false;
            s.value = off.value();
            s.sources = List.of();
            s.rate = off.rate();
            s.aloneSince = Long.MIN_VALUE;
            s.darkSince = Long.MIN_VALUE;

            // Nobody stays overwhelmed once nerve is turned off.
            if (overwhelmed(player)) {
                // Ending it sends the condition's end handling, which may call recovered.
                Conditions.end(player, NerveKinds.OVERWHELMED, EndReason.REMOVED);
            }
            // Still runs after, so the disabled flag reaches the client.
            after(player, s);
            return;
        }
        s.enabled = true;

        // Dead, creative or spectator: nothing to count.
        if (!counts(player)) {
            // Nerve keeps its value here; only the lines and rate are cleared so the client shows
            // nothing moving.
            s.sources = List.of();
            s.rate = 0F;
            s.aloneSince = Long.MIN_VALUE;
            s.darkSince = Long.MIN_VALUE;
            after(player, s);
            return;
        }

        boolean footing = footing(player);
        boolean overwhelmed = overwhelmed(player);
        List<NerveSource> raw = NerveSources.collect(player, s, now);
        // Home is known only from a source with the HOME id in this tick's collection.
        boolean home = raw.stream().anyMatch(source -> source.id().equals(NerveSources.HOME));
        // Only the displayed drain and passive lines use this factor; the totals below stay
        // unscaled and NerveMath.second takes footing itself.
        float strain = NerveMath.strainFactor(footing);

        // Evidenced lines, with DRAINS shown at the rate they are <em>taking</em> (so the tooltip
        // adds up and found footing reads as something rather than as doing nothing).
        List<NerveSource> lines = new ArrayList<>(raw.size());

        // Restores are not scaled.
        float restores = 0F;
        float drains = 0F;
        float passive = 0F;

        // The most negative draining source this tick, blamed if this tick breaks the player.
        Origin worst = null;
        float worstRate = 0F;

        for (NerveSource src : raw) {
            switch (src.kind()) {
                case RESTORE -> {
                    restores += src.perMinute();
                    lines.add(src);
                }
                case DRAIN -> {
                    drains += src.perMinute();
                    lines.add(src.withRate(src.perMinute() * strain));
                }
                case PASSIVE -> {
                    passive += src.perMinute();
                    // At home passive strain is not charged, and shows as zero.
                    lines.add(src.withRate(home ? 0F : src.perMinute() * strain));
                }
                default -> {
                }
            }
            // Rates of draining kinds are negative, so a lower rate is the worse one; a tie keeps
            // the first found.
            if (src.kind().drains() && src.perMinute() < worstRate) {
                worstRate = src.perMinute();
                worst = src.origin();
            }
        }

        s.sources = List.copyOf(lines);

        // Starts from the clamped reading, so -1 never goes into the math.
        NerveMath.Second second = NerveMath.second(value(player),
                max, restores, drains, passive, home, footing, overwhelmed, true, 1F);
        s.rate = second.rate();
        s.value = second.value();

        if (second.breaking()) {
            // With no draining source, the break is put down to an unknown origin.
            broke(player, s, worst != null ? worst : Origin.unknown(player), now);
        }

        after(player, s);
    }

    /**
     * Composure is something the <em>party</em> can do: a rescuer has to be close by, and
     * crouching, for 40 ticks.
     */
    static void steadyTick(ServerPlayer player, int ticks) {
        // Called with the number of ticks since the last call; the steady count resets the moment
        // no helper is present.
        NerveState s = state(player);

        ServerPlayer helper = null;

        // The first crouching ally within 2.5 blocks who is not overwhelmed is the helper.
        for (Entity e : NerveSources.allies(player, NerveMath.STEADY_RADIUS)) {
            if (e instanceof ServerPlayer p && p.isShiftKeyDown() && !overwhelmed(p)) {
                helper = p;
                break;
            }
        }

        // A steadier who is themselves overwhelmed has nothing to give you.
        if (helper == null) {
            s.steadyTicks = 0;
            return;
        }

        // Needs 40 ticks in a row; for example calls every 20 ticks finish on the second one.
        s.steadyTicks += ticks;
        if (s.steadyTicks < NerveMath.STEADY_TICKS) {
            return;
        }
        s.steadyTicks = 0;

        Origin by = Origin.of(helper, player);
        // Ending it as cured lets recovered run the normal recovery before the 10-point bonus.
        Conditions.end(player, NerveKinds.OVERWHELMED, EndReason.CURED);
        change(player, STEADIED,
                NerveMath.STEADY_BONUS,
                NerveSources.text("steadied", helper.getDisplayName()),
                by, Mode.RESTORE);

        // The rescuer gets the same back.
        change(helper, STEADIED,
                NerveMath.STEADY_BONUS,
                NerveSources.text("steadied_other", player.getDisplayName()),
                Origin.of(player, helper),
                Mode.RESTORE);
    }


    /// --- changing it, and what resisting it costs ----------------------------------

    /**
     * One change, resisted and recorded. Returns what actually moved (negative when losing).
     */
    public static float change(ServerPlayer player, Identifier id, float amount, Component label, Origin origin, Mode mode) {
        // Off means <em>nothing moves</em>, and neither does a non-positive amount.
        if (!(amount > 0F) || !counts(player)) {
            // Also rejects NaN, since NaN is never greater than zero.
            return 0F;
        }

        NerveState s = state(player);
        long now = player.level().getGameTime();
        float max = max(player);
        // Prices, strains and attacks all lose; only RESTORE gains.
        float delta = mode == Mode.RESTORE ? amount : -amount;

        // Attacks by others are resisted by mind and tapered in PvP; your own doing is not.
        int resisted = 0;

        // Resistance and taper apply only to attacks from others; attacks of your own doing come
        // through at full strength.
        if (mode == Mode.ATTACK && !ConditionResist.ownDoing(origin, player.getUUID())) {
            // Zero: this hit is not allowed at all.
            float pvp = pvp(player, s, origin, now);

            // A hit that is not allowed leaves nothing in the ledger and cannot break anyone.
            if (pvp <= 0F) {
                return 0F;
            }

            double mind = Resistances.value(player, ResistKind.MIND);
            resisted = ResistMath.percent(mind);
            // The PvP taper scales the amount before mind resistance; resisted holds the percent
            // shown in the ledger.
            delta = -NerveMath.resisted(amount * pvp, mind);
        }

        boolean footing = footing(player);
        boolean overwhelmed = overwhelmed(player);

        float before = value(player);
        // The flag is false only for PRICE; footing and overwhelmed are passed through for
        // NerveMath to apply.
        NerveMath.Change result = NerveMath.change(before, max,
                delta,
                mode != Mode.PRICE,
                footing,
                overwhelmed);

        s.value = result.value();

        // Only what actually moved goes in the ledger.
        if (Math.abs(result.applied()) >= 0.005F) {
            s.remember(new NerveChange(id, label, result.applied(), resisted, origin, now), now);
        }

        // A spend that overshoots the end (or runs dry from any direction) still broke you.
        if (result.breaking()) {
            broke(player, s, origin, now);
        }

        after(player, s);
        return result.applied();
    }

    /**
     * Sets nerve outright, clamped between the floor and the maximum. Dropping to empty from above
     * breaks a counted player who is not already overwhelmed.
     */
    public static void set(ServerPlayer player, float amount, Origin origin) {
        NerveState s = state(player);
        float max = max(player);
        float before = value(player);

        // May go below zero only as far as the floor for the current footing allows.
        float next = Math.clamp(amount, NerveMath.floor(footing(player), max), max);
        s.value = next;

        // Only a drop from above zero breaks; setting an already empty player to empty does not.
        if (before > 0F && next <= 0F && counts(player) && !overwhelmed(player)) {
            broke(player, s, origin, player.level().getGameTime());
        }
        after(player, s);
    }

    /**
     * Whether this much can be paid without going below the floor, asked <em>before</em> casting.
     * Always true when the player is not counted.
     */
    public static boolean canPay(Player player, float amount) {
        if (player instanceof ServerPlayer sp && counts(sp)) {
            // The 0.001 tolerance lets a cost that exactly reaches the floor pass despite float
            // rounding.
            return value(player) - amount
                    >= NerveMath.floor(footing(player), max(player)) - 0.001F;
        }
        return true;
    }


    /// --- PvP ------------------------------------------------------------------------

    /**
     * How much of a mind attack lands: full from anything not driven by a player, nothing where
     * harm is not allowed, and a taper for repeated PvP hits within 360 ticks.
     */
    private static float pvp(ServerPlayer target, NerveState s, Origin origin, long now) {
        // An origin with no entity is never tapered.
        if (origin.entity().isEmpty()) {
            return 1F;
        }

        UUID id = origin.entity().get();
        if (id.equals(target.getUUID())) {
            return 1F;
        }

        ServerLevel level = target.level();

        // Players are looked up first, then any entity in this level by the same UUID.
        Entity attacker = level.getServer().getPlayerList().getPlayer(id);

        if (attacker == null) {
            attacker = level.getEntity(id);
        }

        // Gone: fall back to the origin's type and the level's PvP rules (below).
        if (attacker != null) {
            // A blocked hit returns zero before it is counted, so it does not use up a taper step.
            if (!Allegiance.harm(attacker, target, CoreNerve.MIND_PVP).allowed()) {
                return 0F;
            }

            // Not driven by a player: no taper.
            if (!Allegiance.principal(attacker).player()) {
                return 1F;
            }
        } else if (origin.type() != Origin.Type.PLAYER) {
            // An absent non-player attacker is not tapered and not checked against PvP rules.
            return 1F;

        } else if (!CoreNerve.pvp(level)
                || !level.isPvpAllowed()) {
            return 0F;
        }

        // The window restarts only after 360 quiet ticks from its start, not from the last hit.
        if (now - s.pvpSince > NerveMath.PVP_WINDOW_TICKS) {
            s.pvpSince = now;
            s.pvpHits = 0;
        }

        float factor = NerveMath.pvpFactor(s.pvpHits);
        // Counted after reading the factor, so the first hit in a window uses factor for zero
        // hits.
        s.pvpHits++;
        return factor;
    }


    /// --- what having been afraid of a thing does to it -----------------------------

    /**
     * Show a frightening thing to one player. How often it has been seen before scales the hit;
     * the tally is kept per (player, kind), saved, and forgotten after 24000 ticks.
     */
    public static float sight(ServerPlayer player, Identifier kind,
                              float base, Component label, Origin origin) {
        // Uncounted players neither take the hit nor add to the tally.
        if (!counts(player)) {
            return 0F;
        }

        NerveState s = state(player);
        long now = player.level().getGameTime();

        // Everything eventually stops frightening you.
        s.sights.values().removeIf(sight -> now - sight.since() > NerveMath.SIGHT_WINDOW_TICKS);

        NerveState.Sight seen = s.sights.get(kind);
        int repeats = seen == null ? 0 : seen.count();

        // A new kind is ignored once 32 are remembered; kinds already known still count.
        if (seen == null && s.sights.size() >= NerveState.MAX_SIGHTS) {
            return 0F;
        }

        // The scale uses the count before this sighting, so the first time passes zero.
        s.sights.put(kind, new NerveState.Sight(repeats + 1, seen == null ? now : seen.since()));

        // A sight that is then blocked by PvP rules has still been counted.
        return change(player, kind, NerveMath.sight(base, repeats), label, origin, Mode.ATTACK);
    }


    /// The boundary ///

    /**
     * Nerve ran out. With a chance that grows with allies nearby the player finds resolve: back to
     * 50 with a random virtue. Otherwise they are overwhelmed.
     */
    static void broke(ServerPlayer player, NerveState s, Origin origin, long now) {
        // Allies within 16 blocks raise the chance of resolve.
        int allies = NerveSources.allies(player, 16.0).size();

        if (player.getRandom().nextDouble() < NerveMath.resolveChance(allies)) {
            // Never above the maximum; a maximum under 50 gives a full reading.
            s.value = Math.min(max(player), NerveMath.RESOLVE_VALUE);

            // Assumes VIRTUES is not empty; nextInt throws on zero.
            Identifier virtue = NerveKinds.VIRTUES.get(player.getRandom().nextInt(NerveKinds.VIRTUES.size()));

            // A virtue with no registered kind gives no condition, but the jump to 50 still
            // happens.
            ConditionKinds.get(virtue).ifPresent(kind ->
                    Conditions.apply(player, kind, 1, NerveMath.RESOLVE_TICKS,
                            Origin.ability(RESOLVE,
                                    Component.translatable("condition.melnevex_core.resolve"),
                                    player)));

            // A ledger line, so the jump is explained.
            s.remember(new NerveChange(
                            RESOLVE, NerveSources.text("resolve"), s.value, 0, origin, now),
                    now);

            NeoForge.EVENT_BUS.post(new NerveEvent.Broke(player, true));
            return;
        }

        // Set to exactly zero, whatever floor footing would allow.
        s.value = 0F;
        s.steadyTicks = 0;

        Optional<Condition> episode = ConditionKinds.get(NerveKinds.OVERWHELMED).flatMap(kind ->
                Conditions.apply(player, kind, 1, NerveMath.OVERWHELMED_TICKS, origin));

        NeoForge.EVENT_BUS.post(new NerveEvent.Broke(player, false));

        // No overwhelmed condition could be applied: recover straight away.
        if (episode.isEmpty()) {
            // Without the condition nothing would ever end it, so recovery runs at once.
            recover(player, EndReason.EXPIRED);
        }
    }


    /// - The anchor ------------------------------------------------------------------

    /**
     * Called when being overwhelmed ends: the player recovers, unless it ended by dying or being
     * replaced.
     */
    static void recovered(LivingEntity holder, Condition condition, EndReason reason) {
        // Only a player recovers.
        if (!(holder instanceof ServerPlayer player)) {
            return;
        }

        // Death resets nerve elsewhere, and a replacement is still overwhelmed, so neither
        // recovers.
        if (reason == EndReason.DIED || reason == EndReason.REPLACED) {
            return;
        }
        recover(player, reason);
    }

    private static void recover(ServerPlayer player, EndReason reason) {
        NerveState s = state(player);
        long now = player.level().getGameTime();
        s.steadyTicks = 0;

        // With nerve off, recovery only posts the event and syncs; there is no refill or footing.
        if (CoreNerve.strain(player.level())) {
            float max = max(player);
            float before = value(player);
            s.value = NerveMath.recovered(before, max);

            // Only a real gain is recorded, so the ledger never shows a zero refill.
            if (s.value > before) {
                s.remember(new NerveChange(REFILL, NerveSources.text("refill"),
                                s.value - before, 0, Origin.unknown(now), now), now);
            }

            // Found footing after coming back.
            ConditionKinds.get(NerveKinds.FOUND_FOOTING).ifPresent(kind ->
                    Conditions.apply(player, kind, 1, NerveMath.FOOTING_TICKS,
                            Origin.ability(NerveKinds.FOUND_FOOTING,
                                    Component.translatable("condition.melnevex_core.found_footing"), player)));
        }
        NeoForge.EVENT_BUS.post(new NerveEvent.Recovered(player, reason));
        after(player, s);
    }



    /// Aftermath ///

    /**
     * Everything that has to happen <em>after</em> the nerve moves, whichever way it moved: mark
     * the player as having met nerve, announce band changes, and sync when the visible part
     * changed.
     */
    static void after(ServerPlayer player, NerveState s) {
        float max = max(player);
        float v = value(player);

        // Set once and never cleared here; it needs nerve to be counted and below 100 points.
        if (!s.met && s.enabled && NerveMath.points(v, max) < NerveMath.POINTS) {
            s.met = true;
        }

        // Overwhelmed overrides the band from the value.
        NerveBand band = overwhelmed(player) ? NerveBand.OVERWHELMED : NerveBand.of(v, max);

        // Announces only a real change; the first tick after a reset compares against STEADY.
        if (band != s.lastBand) {
            NerveBand from = s.lastBand;
            s.lastBand = band;
            NeoForge.EVENT_BUS.post(new NerveEvent.BandChanged(player, from, band));
        }

        // Only sync when what the client sees has changed.
        if (s.changedSinceSent()) {
            // The snapshot is taken before sending, so the next tick compares against what went
            // out.
            s.markSent();
            player.syncData(NerveSync.TYPE);
        }
    }

    /**
     * Put this player's nerve in front of their own client as it stands. Nothing else.
     */
    static void resync(ServerPlayer player) {
        // Sends even if nothing changed since the last sync.
        NerveState s = state(player);
        s.markSent();
        player.syncData(NerveSync.TYPE);
    }

    /**
     * After respawning: reset the per-life state and send it again.
     */
    static void respawned(ServerPlayer player) {
        // Resetting clears sent, and resync then sends the fresh state straight away.
        state(player).afterDeath();
        resync(player);
    }
}

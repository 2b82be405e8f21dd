package com.melnevex.core.illness;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * The pathogens table, and the whole of how an illness moves.
 *
 * <h3>Illnesses are conditions.</h3>
 * An illness is a registered Bane with {@link Family#DISEASE}, so the rules a
 * condition already has apply to it. What illness adds is the timeline
 * ({@link Illness#stages() stages}), contagion, and the immunity that follows.
 *
 * <h3>Immunity is an attachment</h3>
 * It is a timestamp per kind, kept on the entity and copied on death.
 * {@link #immune} is the gate everything reads.
 */
public final class Illnesses {

    /** Head items that count as masks against contagion. */
    public static final TagKey<Item> MASKS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("melnevex_core", "masks"));

    /** The NBT key under which {@link State} lives in a condition's data. */
    public static final String DATA_KEY = "melnevex_core.illness";

    /** Most entities exposed per contagion sample. */
    public static final int SAMPLES = 8;

    private static final Map<Identifier, Illness> REGISTRY = new ConcurrentHashMap<>();
    private static final List<Identifier> ORDER = new CopyOnWriteArrayList<>();

    private Illnesses() {
    }

    // --- The catalog --------------------------------------------------------

    /** Registers a pathogen; re-registration replaces. */
    public static Illness register(Illness illness) {
        // Replacing a kind keeps its first place in ORDER, so registration order stays stable.
        Illness prior = REGISTRY.put(illness.kind(), illness);
        if (prior == null) {
            ORDER.add(illness.kind());
        }
        return illness;
    }

    /** The pathogen behind a kind, if it is one. */
    public static Optional<Illness> get(Identifier kind) {
        return Optional.ofNullable(REGISTRY.get(kind));
    }

    /** Every registered pathogen, in registration order. */
    public static List<Illness> all() {
        List<Illness> out = new ArrayList<>(ORDER.size());
        // ORDER only ever grows while REGISTRY entries are only replaced, so the null check is
        // there just in case the two ever disagree.
        for (Identifier id : ORDER) {
            Illness i = REGISTRY.get(id);
            if (i != null) {
                out.add(i);
            }
        }
        return out;
    }

    /** Whether a kind is an illness this mod knows. */
    public static boolean isIllness(Identifier kind) {
        return REGISTRY.containsKey(kind);
    }

    /**
     * A starter kind builder, pre-configured for an illness: Bane polarity,
     * DISEASE family, keep-strongest stacking, hurting, the illness ticker every
     * 20 ticks, and {@link IllnessSystem#ON_END} for immunity.
     */
    public static ConditionKind.Builder kind() {
        // The condition system calls the ticker every 20 ticks; IllnessSystem.SAMPLE_EVERY at 40
        // relies on that period.
        return ConditionKind.builder(Polarity.BANE, Family.DISEASE)
                .stacking(ConditionKind.Stacking.KEEP_STRONGEST)
                .hurts()
                .ticker(20, IllnessSystem.TICKER)
                .onEnd(IllnessSystem.ON_END);
    }

    // --- Reads --------------------------------------------------------------

    /** The illnesses a subject carries (any stage, hidden included). */
    public static List<Condition> of(LivingEntity holder) {
        List<Condition> out = new ArrayList<>();
        for (Condition c : Conditions.of(holder)) {
            if (isIllness(c.kind())) {
                out.add(c);
            }
        }
        return out;
    }

    /** Whether a subject carries a given illness. */
    public static boolean has(LivingEntity holder, Identifier kind) {
        // Checks any condition of the kind, illness or not.
        return Conditions.has(holder, kind);
    }

    /** The illnesses a subject shows symptoms of. */
    public static List<Condition> showing(LivingEntity holder) {
        List<Condition> out = new ArrayList<>();
        for (Condition c : of(holder)) {
            if (!c.hidden() && c.stage() >= 1) {
                out.add(c);
            }
        }
        return out;
    }

    // --- Infection ----------------------------------------------------------

    /**
     * Exposes a subject to an illness. Already-sick kinds, immune kinds and
     * blocked subjects never take it.
     *
     * @param chance the probability of infection, already distance-mapped by
     *               the caller
     * @return the new condition, or empty when no infection happened
     */
    public static Optional<Condition> expose(LivingEntity host, Illness illness, Origin origin,
                                             double chance) {
        if (host.level().isClientSide() || !canTake(host, illness)) {
            return Optional.empty();
        }
        // A chance of 1 or more always infects, and a chance of 0 or below never does.
        if (chance < 1.0 && host.getRandom().nextDouble() >= Math.max(0, chance)) {
            return Optional.empty();
        }
        return start(host, illness, origin);
    }

    /**
     * Starts an illness on a subject: rolls the incubation, attaches the clock,
     * and when the draw was zero the subject is symptomatic immediately and
     * contagious per the illness.
     *
     * @return the new condition, or empty when the subject cannot take it
     */
    public static Optional<Condition> start(LivingEntity host, Illness illness, Origin origin) {
        if (host.level().isClientSide() || !canTake(host, illness)) {
            return Optional.empty();
        }
        long now = host.level().getGameTime();
        // The duration covers incubation plus the run, so the full run stays after symptoms show;
        // show also resets startedAt but keeps endsAt.
        int incubation = IllnessMath.incubation(illness.incubationMin(), illness.incubationMax(),
                host.getRandom().nextDouble());
        Condition c = Condition.of(illness.kind(), Polarity.BANE, origin, now, incubation + illness.runTicks())
                .withStage(0)
                .withSeverity(0)
                .withHidden(incubation > 0)
                .withData(write(new CompoundTag(), now + incubation, false, illness.immunityTicks()));
        // Zero incubation skips the hidden phase: stage 1 and contagion are set now, because show
        // would never run for it.
        if (incubation <= 0) {
            // No latency: symptomatic this very moment.
            c = c.withStage(1).withContagious(illness.spreads());
        }
        return Conditions.apply(host, c);
    }

    /**
     * Starts an illness already symptomatic: no incubation, and it never
     * spreads.
     *
     * @return the new condition, or empty when the subject cannot take it
     */
    public static Optional<Condition> strike(LivingEntity host, Illness illness, Origin origin,
                                             int ticks, int immunityTicks) {
        if (host.level().isClientSide() || !canTake(host, illness)) {
            return Optional.empty();
        }
        long now = host.level().getGameTime();
        // The length is at least 20 ticks, one ticker period.
        Condition c = Condition.of(illness.kind(), Polarity.BANE, origin, now, Math.max(20, ticks))
                .withStage(1)
                .withSeverity(0)
                .withContagious(false)
                .withData(write(new CompoundTag(), now, true, immunityTicks));
        return Conditions.apply(host, c);
    }

    // --- Immunity -----------------------------------------------------------

    /** Whether the subject could take this illness right now (before resistance). */
    public static boolean canTake(LivingEntity host, Illness illness) {
        if (!host.isAlive() || !illness.takesIn(host)) {
            return false;
        }
        // Holding the kind already blocks a new infection, whether it is hidden or symptomatic.
        if (has(host, illness.kind()) || immune(host, illness.kind())) {
            return false;
        }
        for (Identifier blocker : illness.blockers()) {
            if (Conditions.has(host, blocker)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the subject wears a mask on its head. */
    public static boolean masked(LivingEntity host) {
        return host.getItemBySlot(EquipmentSlot.HEAD).is(MASKS);
    }

    /** Whether the subject is immune to an illness kind. */
    public static boolean immune(LivingEntity host, Identifier kind) {
        long until = Immunity.of(host).of(kind);
        // A stored 0 means none; -1 is passed to IllnessMath.immune, which decides how a permanent
        // grant reads.
        return until != 0 && IllnessMath.immune(until, host.level().getGameTime());
    }

    /** Ticks of immunity left (0 when none is held). */
    public static long immunityLeft(LivingEntity host, Identifier kind) {
        long until = Immunity.of(host).of(kind);
        return until == 0 ? 0 : IllnessMath.immunityLeft(until, host.level().getGameTime());
    }

    /** Grants immunity for some ticks; negative ticks grant it for good. */
    public static void immunise(LivingEntity host, Identifier kind, int ticks) {
        // Zero ticks is a no-op, so it can never write a 0 that would read as no immunity.
        if (host.level().isClientSide() || ticks == 0) {
            return;
        }
        long now = host.level().getGameTime();
        // -1 marks an immunity that never lapses.
        host.setData(Immunity.ATTACHMENT, Immunity.of(host)
                .with(kind, ticks < 0 ? -1L : now + ticks, now));
    }

    /** Clears an immunity. */
    public static void forget(LivingEntity host, Identifier kind) {
        if (host.level().isClientSide()) {
            return;
        }
        Immunity kept = Immunity.of(host);
        Immunity next = kept.without(kind);
        // Identity comparison works because without returns this when the kind is absent, which
        // avoids a useless attachment write.
        if (next != kept) {
            host.setData(Immunity.ATTACHMENT, next);
        }
    }

    // --- Treatment ----------------------------------------------------------

    /**
     * Treats an illness: moves its end and start by the treatment's ticks,
     * per {@link IllnessMath#tendEnd} and {@link IllnessMath#tendStart}.
     */
    public static boolean tend(LivingEntity holder, Identifier kind, int ticks) {
        if (holder.level().isClientSide()) {
            return false;
        }
        long now = holder.level().getGameTime();
        // Returns whatever Conditions.update reports, which is false when the subject lacks the
        // kind.
        return Conditions.update(holder, kind, c -> c
                .withEndsAt(IllnessMath.tendEnd(c.endsAt(), now, ticks))
                .withStartedAt(IllnessMath.tendStart(c.startedAt(), now, ticks)));
    }

    /**
     * Recovers the subject: the condition ends as {@link EndReason#EXPIRED}, so
     * the immunity hook runs. Works on hidden incubations too, which grant no
     * immunity.
     */
    public static boolean recover(LivingEntity holder, Identifier kind) {
        // EXPIRED rather than CURED, but both pass the immunity hook in IllnessSystem.ended.
        return Conditions.end(holder, kind, EndReason.EXPIRED);
    }

    // --- The per-condition state --------------------------------------------

    /**
     * Illness-private bookkeeping stored in a condition's data.
     *
     * @param symptomsAt when an incubating subject becomes symptomatic
     * @param bound      started by a strike: never spreads
     * @param immunity   ticks of immunity to grant at recovery
     */
    public record State(long symptomsAt, boolean bound, int immunity) {
        public static final State NONE = new State(0, false, 0);
    }

    /** Reads the state a condition carries ({@link State#NONE} when absent). */
    public static State state(Condition condition) {
        // Missing fields fall back one by one, so a partial tag still reads.
        return condition.data().getCompound(DATA_KEY).map(tag -> new State(
                tag.getLongOr("symptoms_at", 0),
                tag.getBooleanOr("bound", false),
                tag.getIntOr("immunity", 0)
        )).orElse(State.NONE);
    }

    static CompoundTag write(CompoundTag data, long symptomsAt, boolean bound, int immunity) {
        CompoundTag own = new CompoundTag();
        own.putLong("symptoms_at", symptomsAt);
        // False and zero are left out of the tag; state() reads them back as the same defaults.
        if (bound) {
            own.putBoolean("bound", true);
        }
        if (immunity != 0) {
            own.putInt("immunity", immunity);
        }
        // Only the illness key is replaced; other data in the condition is kept, and the caller's
        // tag is not changed.
        CompoundTag out = data.copy();
        out.put(DATA_KEY, own);
        return out;
    }

    // --- Tooling helpers ----------------------------------------------------

    /** Every registered pathogen keyed by kind, in registration order. */
    public static Map<Identifier, Illness> byKind() {
        Map<Identifier, Illness> out = new LinkedHashMap<>();
        for (Illness i : all()) {
            out.put(i.kind(), i);
        }
        return out;
    }

    /** Whether a registered condition kind is a disease at all. */
    public static boolean disease(Identifier kind) {
        // False for unregistered kinds; unlike isIllness, this holds for any DISEASE kind,
        // pathogen or not.
        return ConditionKinds.get(kind).map(k -> k.family() == Family.DISEASE).orElse(false);
    }
}

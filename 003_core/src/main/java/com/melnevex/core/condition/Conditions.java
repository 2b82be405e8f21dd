package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.Resistances;
import com.melnevex.core.resist.Resisted;
import com.melnevex.core.resist.ResistedEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The static front door to the condition system: apply, update, end, and inspect conditions,
 * and the origin scope, provider, and describer registries that surround them.
 *
 * <h2>Scopes</h2>
 * Code that adds a vanilla effect can attach an origin to it by running inside a scope:
 *
 * <pre>{@code
 * Conditions.withOrigin(origin, () -> target.addEffect(instance));
 * }</pre>
 *
 * @see Condition
 * @see Origin
 */
public final class Conditions {

    /**
     * Per-thread stack, so scopes on different threads never see each other's origins.
     */
    private static final ThreadLocal<Deque<Origin>> SCOPE = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Copy-on-write lets the server tick iterate the list while providers are registered or
     * replaced.
     */
    private static final List<ConditionProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private Conditions() {}

    // ---- read ------------------------------------------------------------------------------

    /** The conditions stored on {@code holder}. */
    public static List<Condition> of(LivingEntity holder) {
        return ConditionData.get(holder).stored();
    }

    public static Optional<Condition> get(LivingEntity holder, Identifier kind) {
        return ConditionData.get(holder).find(kind);
    }

    public static boolean has(LivingEntity holder, Identifier kind) {
        return get(holder, kind).isPresent();
    }

    /** The recorded origins of {@code effect} on {@code holder}, or an empty list. */
    public static List<EffectOrigin> origins(LivingEntity holder, Holder<MobEffect> effect) {
        return effectId(effect).map(id -> ConditionData.get(holder).origins(id)).orElse(List.of());
    }

    /** The origin of the currently active amplifier of {@code effect}, if any. */
    public static Optional<Origin> originOf(LivingEntity holder, Holder<MobEffect> effect) {
        MobEffectInstance live = holder.getEffect(effect);
        if (live == null) return Optional.empty();
        // Several origins may be recorded for one effect; the ledger picks the one matching the
        // live amplifier at the current game time.
        return EffectLedger.current(origins(holder, effect), live.getAmplifier(), holder.level().getGameTime())
                .map(EffectOrigin::origin);
    }

    // ---- create ----------------------------------------------------------------------------

    /**
     * Builds a condition from {@code kind}'s id and template. Apply the result with
     * {@link #apply(LivingEntity, Condition)}.
     *
     * @throws IllegalArgumentException if the kind is not registered
     */
    public static Condition create(ConditionKind kind, int stage, int ticks, Origin origin, long now) {
        Identifier id = ConditionKinds.id(kind)
                .orElseThrow(() -> new IllegalArgumentException("Condition kind is not registered"));
        return Condition.of(id, kind.polarity(), origin, now, ticks).withStage(stage)
                .withContagious(kind.contagious());
    }

    // ---- apply -----------------------------------------------------------------------------

    /** Creates and applies a condition. See {@link #apply(LivingEntity, Condition)}. */
    public static Optional<Condition> apply(
            LivingEntity holder, ConditionKind kind, int stage, int ticks, Origin origin) {
        if (holder.level().isClientSide()) return Optional.empty();
        return apply(holder, create(kind, stage, ticks, origin, holder.level().getGameTime()));
    }

    /** Creates and applies a condition with no tick limit, described as lasting {@code until}. */
    public static Optional<Condition> applyUntil(
            LivingEntity holder, ConditionKind kind, int stage, Component until, Origin origin) {
        if (holder.level().isClientSide()) return Optional.empty();
        return apply(holder, create(kind, stage, -1, origin, holder.level().getGameTime()).withUntil(until));
    }

    /**
     * Applies a pre-built condition, reconciling with whatever is present by its kind's stacking
     * rule ({@link ConditionRules#merge}).
     * <p>
     * If an expired instance of the same kind still occupies the slot, it is finished first
     * and the new condition is stored as a fresh application.
     * <p>
     * Changes are persisted and modifiers re-derived; every stored change posts
     * {@link ConditionEvent.Applied}, and {@link ConditionEvent.StageChanged} as well when the
     * stage of an existing condition moved.
     *
     * @return the condition now in effect, or empty if it was resisted or not stored
     */
    public static Optional<Condition> apply(LivingEntity holder, Condition condition) {
        if (holder.level().isClientSide()) return Optional.empty();
        long now = holder.level().getGameTime();

        // Resistance is checked before anything else; a blocked application changes no stored
        // list and posts no Applied event.
        Optional<ResistRule> rule = ConditionResist.checked(condition, holder.getUUID())
                ? ConditionResist.rule(condition.kind())
                : Optional.empty();
        if (rule.isPresent()) {
            Resisted result = ConditionResist.check(
                    Resistances.value(holder, rule.get().resistance()), rule.get(), condition);
            // Posted when the application is blocked or when resistance changed its outcome.
            ResistedEvent event = new ResistedEvent(
                    holder, condition.kind(), condition.stage() - 1, result, sourceOf(holder, condition.origin()));
            if (result.blocked()) {
                NeoForge.EVENT_BUS.post(event);
                return Optional.empty();
            }
            // A partial resist can change the condition that lands, so the rest of apply works on
            // the landed copy.
            condition = ConditionResist.landed(condition, result);
            if (result.outcome() != ResistMath.Outcome.NONE) NeoForge.EVENT_BUS.post(event);
        }

        ConditionList list = ConditionData.get(holder);
        Condition old = list.find(condition.kind()).orElse(null);

        Optional<ConditionKind> kind = ConditionKinds.get(condition.kind());
        // An unregistered kind falls back to refresh stacking with a single stage.
        ConditionKind.Stacking stacking = kind.map(ConditionKind::stacking).orElse(ConditionKind.Stacking.REFRESH);
        int stages = kind.map(ConditionKind::stages).orElse(1);
        // The merge is computed against the old instance before the expiry check below; if that
        // instance is then finished, old becomes null and the merged value is stored as a fresh
        // application.
        Condition merged = ConditionRules.merge(old, condition, stacking, stages, now);

        // Finishing the expired instance rewrites the attachment, so the list must be read again
        // before storing.
        if (old != null && old.expired(now)) {
            finish(holder, old, EndReason.EXPIRED); // full removal: clears it, removes modifiers
            list = ConditionData.get(holder);
            old = null;
        }

        // An unchanged merge returns the existing instance without writing or posting events.
        if (merged.equals(old)) return Optional.of(old); // a refresh moved nothing; keep it quiet

        ConditionList next = list.with(merged);
        // If the list reports no change on insert, nothing is stored and empty is returned.
        if (next == list) return Optional.empty();
        ConditionData.set(holder, next);

        kind.ifPresent(k -> applyModifiers(holder, k, merged));
        NeoForge.EVENT_BUS.post(new ConditionEvent.Applied(holder, merged, old));
        if (old != null && old.stage() != merged.stage()) {
            NeoForge.EVENT_BUS.post(new ConditionEvent.StageChanged(holder, merged, old.stage()));
        }
        return Optional.of(merged);
    }

    // ---- change ----------------------------------------------------------------------------

    /**
     * Edits an active condition of {@code kind} in place. Modifiers are re-derived;
     * {@link ConditionEvent.StageChanged} fires when the stage moves; {@link ConditionEvent.Applied}
     * does not.
     *
     * @throws IllegalArgumentException if {@code change} alters the condition's kind
     * @return whether the kind was present to change
     */
    public static boolean update(LivingEntity holder, Identifier kind, UnaryOperator<Condition> change) {
        if (holder.level().isClientSide()) return false;
        ConditionList list = ConditionData.get(holder);
        Condition old = list.find(kind).orElse(null);
        if (old == null) return false;

        Condition next = change.apply(old);
        // The list is keyed by kind, so changing it would orphan the old slot and its modifiers.
        if (!next.kind().equals(kind)) {
            throw new IllegalArgumentException("update() may not change a condition's kind");
        }
        // An identical result still counts as present, but nothing is written and no event fires.
        if (next.equals(old)) return true;

        ConditionData.set(holder, list.with(next));
        ConditionKinds.get(kind).ifPresent(k -> applyModifiers(holder, k, next));
        if (old.stage() != next.stage()) {
            NeoForge.EVENT_BUS.post(new ConditionEvent.StageChanged(holder, next, old.stage()));
        }
        return true;
    }

    /** Jumps an active condition to {@code stage}. See {@link #update}. */
    public static boolean setStage(LivingEntity holder, Identifier kind, int stage) {
        return update(holder, kind, c -> c.withStage(stage));
    }

    // ---- end -------------------------------------------------------------------------------

    /**
     * Removes a condition outright and says why: a recent end is recorded unless the condition is
     * hidden, the modifiers come off, the kind's {@linkplain ConditionKind#onEnd end hook} runs, and
     * {@link ConditionEvent.Ended} fires.
     */
    public static boolean end(LivingEntity holder, Identifier kind, EndReason reason) {
        if (holder.level().isClientSide()) return false;
        Condition c = get(holder, kind).orElse(null);
        if (c == null) return false;
        finish(holder, c, reason);
        return true;
    }

    /** {@link #end} with the healer named, when the cure has a hand behind it. */
    public static boolean cure(LivingEntity holder, Identifier kind, @org.jspecify.annotations.Nullable Component by) {
        if (holder.level().isClientSide()) return false;
        Condition c = get(holder, kind).orElse(null);
        if (c == null) return false;
        finish(holder, c, EndReason.CURED, by);
        return true;
    }

    /**
     * Eases one stage. At stage one or below the condition is cured outright; otherwise it drops a
     * stage and, for staged kinds, its start time is moved back so the stage clock matches the
     * lower stage.
     *
     * @return whether the kind was present to ease
     */
    public static boolean ease(LivingEntity holder, Identifier kind) {
        if (holder.level().isClientSide()) return false;
        Condition c = get(holder, kind).orElse(null);
        if (c == null) return false;
        if (c.stage() <= 1) {
            finish(holder, c, EndReason.CURED, null);
            return true;
        }
        int to = c.stage() - 1;
        long now = holder.level().getGameTime();
        // A kind that is unregistered or has no stage length gets 0, so only the stage drops and
        // the start time stays.
        int stageTicks = ConditionKinds.get(kind).map(k -> ConditionResist.stageTicks(k.stageTicks(), c)).orElse(0);
        return update(holder, kind, old -> {
            Condition eased = old.withStage(to);
            // Easing to stage 3 with 100-tick stages sets the start to now minus 200, where the
            // stage clock reads stage 3.
            return stageTicks > 0 ? eased.withStartedAt(now - (long) (to - 1) * stageTicks) : eased;
        });
    }

    /** Ends every condition whose kind belongs to {@code family}; returns how many ended. */
    public static int endFamily(LivingEntity holder, Family family, EndReason reason) {
        int n = 0;
        // end() replaces the stored list while this loop runs over the list taken at its start.
        for (Condition c : of(holder)) {
            if (ConditionKinds.get(c.kind()).map(k -> k.family() == family).orElse(false)
                    && end(holder, c.kind(), reason)) {
                n++;
            }
        }
        return n;
    }

    private static @Nullable Entity sourceOf(LivingEntity holder, Origin origin) {
        if (origin.entity().isEmpty() || !(holder.level() instanceof ServerLevel level)) return null;
        return level.getEntity(origin.entity().get());
    }

    // ---- source-scoped vanilla effects -----------------------------------------------------

    /** Adds a vanilla effect carrying {@code origin}. See {@link #withOrigin}. */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, Origin origin) {
        return withOrigin(origin, () -> target.addEffect(effect));
    }

    /**
     * Runs {@code action} with {@code origin} pushed onto the scope, then pops it. Nests:
     * innermost wins.
     */
    public static <T> T withOrigin(Origin origin, Supplier<T> action) {
        Deque<Origin> scope = SCOPE.get();
        // The pop sits in finally, so the scope stays balanced even when the action throws.
        scope.push(origin);
        try {
            return action.get();
        } finally {
            scope.pop();
        }
    }

    public static void withOrigin(Origin origin, Runnable action) {
        withOrigin(origin, () -> {
            action.run();
            return null;
        });
    }

    /** The innermost scoped origin, or {@code null}. For implementers of source attribution. */
    static @Nullable Origin scoped() {
        return SCOPE.get().peek();
    }

    // ---- providers -------------------------------------------------------------------------

    /** Registers (or replaces, by id) a provider. */
    public static void registerProvider(ConditionProvider provider) {
        PROVIDERS.removeIf(p -> p.id().equals(provider.id()));
        PROVIDERS.add(provider);
    }

    // ---- describers ------------------------------------------------------------------------

    /** Registers an {@link Origin.Describer}; see {@link Origin#registerDescriber}. */
    public static void registerDescriber(Origin.Describer describer) {
        Origin.registerDescriber(describer);
    }

    // ---- package plumbing ------------------------------------------------------------------

    static List<ConditionProvider> providers() {
        return PROVIDERS;
    }

    /** Pushes the player's conditions to their client, if the player holds any. */
    static void resync(ServerPlayer player) {
        if (player.hasData(ConditionData.CONDITIONS.get())) player.syncData(ConditionData.CONDITIONS.get());
    }

    static void finish(LivingEntity holder, Condition condition, EndReason reason) {
        finish(holder, condition, reason, null);
    }

    static void finish(LivingEntity holder, Condition condition, EndReason reason, @Nullable Component by) {
        long now = holder.level().getGameTime();
        // The list is read fresh here rather than taken from the caller, so edits made since the
        // caller read it are kept.
        ConditionList list = ConditionData.get(holder).without(condition.kind());
        // Hidden conditions leave no recent-end entry.
        if (!condition.hidden()) {
            list = list.withRecent(
                    new RecentEnd(condition.kind(), false, condition.stage(), condition.polarity(), reason, now,
                            Optional.ofNullable(by)),
                    now);
        }
        ConditionData.set(holder, list);
        Optional<ConditionKind> kind = ConditionKinds.get(condition.kind());
        // The condition is already out of storage before the end hook runs and Ended posts, so
        // listeners see it gone.
        kind.ifPresent(k -> removeModifiers(holder, k, condition.kind()));
        kind.flatMap(ConditionKind::onEnd).ifPresent(hook -> hook.ended(holder, condition, reason));
        NeoForge.EVENT_BUS.post(new ConditionEvent.Ended(holder, condition, reason));
    }

    static Identifier modifierId(Identifier kind, String suffix) {
        // An empty suffix gives the kind's own id; "speed" on a kind with path "chill" gives
        // "chill_speed".
        return kind.withPath(kind.getPath() + (suffix.isEmpty() ? "" : "_" + suffix));
    }

    static void applyModifiers(LivingEntity holder, ConditionKind kind, Condition condition) {
        for (ConditionKind.Modifier m : kind.modifiers()) {
            // Entities lacking the attribute are skipped without error.
            AttributeInstance attribute = holder.getAttribute(m.attribute());
            if (attribute == null) continue;
            Identifier id = modifierId(condition.kind(), m.suffix());
            // Stage 0 or below contributes nothing; a zero amount removes the modifier
            // instead of adding a zero one.
            double amount = condition.stage() <= 0
                    ? 0
                    : ConditionResist.amount(m.amount().at(condition.stage(), condition.severity()), condition);
            if (amount == 0) {
                attribute.removeModifier(id);
                continue;
            }
            // Transient modifiers are not saved with the entity, so respawn and the periodic tick
            // write them again.
            attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, m.operation()));
        }
    }

    static void removeModifiers(LivingEntity holder, ConditionKind kind, Identifier kindId) {
        for (ConditionKind.Modifier m : kind.modifiers()) {
            AttributeInstance attribute = holder.getAttribute(m.attribute());
            if (attribute != null) attribute.removeModifier(modifierId(kindId, m.suffix()));
        }
    }


    public static boolean sameEffect(Holder<MobEffect> a, Holder<MobEffect> b) {
        if (a == b) return true;
        Optional<ResourceKey<MobEffect>> key = a.unwrapKey();
        // Holders with a registry key compare by key; unbound holders fall back to identity of the
        // effect value.
        return key.isPresent() ? key.equals(b.unwrapKey()) : a.value() == b.value();
    }

    static Optional<Identifier> effectId(Holder<MobEffect> effect) {
        return effect.unwrapKey()
                .map(ResourceKey::identifier)
                .or(() -> Optional.ofNullable(BuiltInRegistries.MOB_EFFECT.getKey(effect.value())));
    }

}

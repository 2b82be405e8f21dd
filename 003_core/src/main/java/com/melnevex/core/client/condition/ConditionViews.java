package com.melnevex.core.client.condition;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionData;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionList;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.ConditionRules;
import com.melnevex.core.condition.ConditionTime;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EffectLedger;
import com.melnevex.core.condition.EffectOrigin;
import com.melnevex.core.condition.EffectText;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RecentEnd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * Builds and caches the HUD's view of the local player — effects plus
 * conditions plus cooldowns — from live + synced data.
 *
 * <p>
 * Pure client {@code LocalPlayer} code (nothing is server-authoritative here):
 * iterate {@code player.getActiveEffects()} for normal potion badges, the
 * synced {@link ConditionList} for our conditions, and any other mod's
 * {@link ClientConditionProvider}s for cooldowns and overlays. The result is
 * cached per game-tick on a {@code (gameTime, list identity, effect-count)}
 * key so the badge row can re-sort and fade-lerp every frame without
 * rebuilding.
 */
public final class ConditionViews {

    private ConditionViews() {
    }

    /** A consistent read of everything the HUD draws, for one tick. */
    public record Snapshot(List<ConditionView> active, List<RecentEnd> recent,
            List<RecentEnd> blocked, long now, float tickRate) {

        /**
         * Placeholder before the first build; the tick rate of 20 keeps clock math from dividing
         * by zero.
         */
        public static final Snapshot EMPTY = new Snapshot(List.of(), List.of(),
                List.of(), 0L, 20f);

        public long count(Polarity polarity) {
            return active.stream().filter(v -> v.polarity() == polarity)
                    .count();
        }

        public Optional<ConditionView> find(String key) {
            return active.stream().filter(v -> v.key().equals(key))
                    .findFirst();
        }
    }

    /** Sort order: bane(hurt) → bane → boon → neutral and cooldowns. */
    public static final Comparator<ConditionView> ORDER = Comparator
            .comparingInt(ConditionViews::rank)
            // soonest ending first, permanent ("-1") at the back of the tier
            .thenComparingLong(
                    v -> v.endsAt() < 0 ? Long.MAX_VALUE : v.endsAt())
            .thenComparing(v -> v.name().getString());

    private static final List<ClientConditionProvider> PROVIDERS =
            new CopyOnWriteArrayList<>();

    /**
     * Longest observed duration per base effect key — fallback "total
     * duration" for the sweep when no ledger origin carries one. Maxed against
     * the live instance every rebuild, so a re-applied longer timer
     * re-normalizes the sweep instead of overflowing it. Cleared on world
     * change.
     */
    private static final Map<String, Long> LONGEST = new HashMap<>();

    private static Snapshot cached = Snapshot.EMPTY;
    private static long cachedAt = Long.MIN_VALUE;
    private static Object cachedList;
    private static int cachedEffects = -1;

    public static void register(ClientConditionProvider provider) {
        PROVIDERS.add(provider);
    }

    static int rank(ConditionView v) {
        // Cooldowns share the neutral tier, whatever their polarity.
        if (v.family() == Family.COOLDOWN)
            return 3;
        return switch (v.polarity()) {
        // a bane doing harm outranks a quiet one
        case BANE -> v.hurts() ? 0 : 1;
        case BOON -> 2;
        case NEUTRAL -> 3;
        };
    }

    /** The current local player's snapshot, or empty before login. */
    public static Snapshot current() {
        var player = Minecraft.getInstance().player;
        return player == null ? Snapshot.EMPTY : of(player);
    }

    /** Rebuilds only when world time, the condition list, or the effect count changes. */
    public static Snapshot of(LocalPlayer player) {
        long now = player.level().getGameTime();
        ConditionList list = ConditionData.get(player);
        int effects = player.getActiveEffects().size();
        // The list is compared by identity, so an in-place change to the same ConditionList only
        // shows up on the next tick or when the effect count moves.
        if (now != cachedAt || list != cachedList
                || effects != cachedEffects) {
            // Providers run inside build, so within one tick their output is frozen at the first
            // call.
            cached = build(player, list, now);
            cachedAt = now;
            cachedList = list;
            // The effect count catches potions added or removed mid-tick; a same-count swap waits
            // for the next tick.
            cachedEffects = effects;
        }
        return cached;
    }

    /** Drops caches and memory (world change). */
    static void clear() {
        // Leaves cachedEffects alone, but cachedAt at Long.MIN_VALUE already forces the next of()
        // to rebuild.
        cached = Snapshot.EMPTY;
        cachedAt = Long.MIN_VALUE;
        cachedList = null;
        // Running maxima from the old world would otherwise stretch sweeps in the new one.
        LONGEST.clear();
    }

    private static Snapshot build(LocalPlayer player, ConditionList list,
            long now) {
        List<ConditionView> out = new ArrayList<>();
        // Normal potion badges are already synced to us. Evaluate these
        // live, and use the mod ledger for cure/origin explanations.
        List<String> seen = new ArrayList<>();
        for (MobEffectInstance instance : player.getActiveEffects()) {
            ConditionView v = effectView(player, instance, list, now);
            if (v != null) {
                out.add(v);
                seen.add(v.key());
            }
        }
        // Prunes maxima for effects that are no longer active, so a fresh re-application starts
        // its sweep from its own duration.
        LONGEST.keySet().retainAll(seen);
        // Our conditions.
        for (Condition c : list.stored()) {
            // hidden conditions get no badge
            if (!c.hidden())
                out.add(storedView(player, c, now));
        }
        // Other mods' views.
        for (ClientConditionProvider p : PROVIDERS) {
            // A failing provider is logged and skipped so one mod cannot blank the whole badge
            // row; views it added before throwing stay.
            try {
                p.collect(player, now, out::add);
            } catch (RuntimeException e) {
                MelneVexCore.LOGGER.warn(
                        "A client condition provider failed", e);
            }
        }
        // Sorting happens after providers so their views interleave by tier rather than trailing.
        out.sort(ORDER);
        // The active list is copied unmodifiable because the snapshot is shared across frames
        // until the next rebuild.
        return new Snapshot(List.copyOf(out), list.endedAt(now),
                list.blockedAt(now), now, player.level().tickRateManager().tickrate());
    }

    /** Maps one live effect instance to a view, or {@code null} to hide it. */
    static ConditionView effectView(LocalPlayer player,
            MobEffectInstance instance, ConditionList list, long now) {
        Holder<MobEffect> effect = instance.getEffect();
        Identifier id = effect.unwrapKey()
                .map(net.minecraft.resources.ResourceKey::identifier)
                .orElse(null);
        if (id == null)
            return null; // unregistered effect
        IClientMobEffectExtensions ext = IClientMobEffectExtensions
                .of(instance);
        if (!ext.isVisibleInInventory(instance))
            return null;
        // One badge per effect type, like vanilla.
        String key = "effect:" + id;
        int amp = instance.getAmplifier();
        List<EffectOrigin> ledger = list.origins(id);
        // The ledger entry is used only for origin and total; the countdown below never reads it.
        Optional<EffectOrigin> top = EffectLedger.current(ledger, amp, now);
        // the truth check: remaining comes from the game's own instance,
        // never from our record
        long endsAt = instance.isInfiniteDuration() ? -1 : now + instance.getDuration();
        // the total duration from the ledger origin when it is finite
        long total = -1;
        if (top.isPresent() && !top.get().infinite()) {
            // At least 1 so a zero-length origin cannot make the sweep divide by zero.
            total = Math.max(1, top.get().endsAt() - top.get().origin().when());
        }
        // Otherwise fall back to the longest observed duration; the running
        // maximum re-normalizes whenever a longer one is re-applied.
        if (!instance.isInfiniteDuration()) {
            // E.g. 600 seen earlier and 400 now keeps 600; a re-application at 900 raises it to
            // 900.
            long longest = Math.max(LONGEST.getOrDefault(key, 0L),
                    instance.getDuration());
            LONGEST.put(key, longest);
            // A ledger total shorter than what remains would push the sweep past full, so the
            // longest observed one replaces it.
            if (total < instance.getDuration())
                total = longest;
        }
        // Without a ledger entry the origin is unknown rather than absent.
        Origin origin = top.map(EffectOrigin::origin).orElse(Origin.unknown(-1));
        Polarity polarity = Polarity.of(effect.value().getCategory());
        return new ConditionView(key, id, effectName(instance), polarity,
                Family.EFFECT,
                0xFF000000 | effect.value().getColor(), Optional.empty(),
                EffectText.does(effect, amp), 0, 0, -1f, Optional.empty(),
                Optional.empty(), endsAt, total, Optional.empty(),
                instance.isAmbient(), origin, EffectLedger.underneath(ledger,
                        amp, now), CureIndex.cures(effect, player), false,
                instance.showIcon() && ext.isVisibleInGui(instance),
                // poison and wither count as hurting
                Conditions.sameEffect(effect, MobEffects.POISON)
                        || Conditions.sameEffect(effect, MobEffects.WITHER),
                Optional.of(instance), Optional.of(effect), Optional.empty(),
                Optional.empty(),
                // uniform advanced section, same as conditions
                List.of(
                        Component.literal(id.toString()),
                        Component.translatable(
                                "melnevex_core.condition.advanced.amplifier",
                                amp),
                        Component.translatable(
                                "melnevex_core.condition.advanced.ticks",
                                instance.isInfiniteDuration() ? "-1"
                                        : String.valueOf(
                                                instance.getDuration())),
                        Component.translatable(
                                "melnevex_core.condition.advanced.mod",
                                modName(id.getNamespace()))),
                effectResist(player, effect, amp, origin));
    }

    /**
     * The effect's matching resistance line. Banes only, and only when a
     * rule exists.
     */
    static java.util.Optional<ConditionResist.Line> effectResist(
            LocalPlayer player, Holder<MobEffect> effect, int amplifier,
            Origin origin) {
        // Boons and neutral effects never get a resistance line.
        if (Polarity.of(effect.value().getCategory()) != Polarity.BANE)
            return java.util.Optional.empty();
        var rule = com.melnevex.core.resist.ResistRules.forEffect(effect);
        if (rule.isEmpty())
            return java.util.Optional.empty();
        return ConditionResist.line(rule,
                com.melnevex.core.resist.Resistances.check(player, rule.get(),
                        amplifier),
                amplifier,
                ConditionResist.ownDoing(origin, player.getUUID()));
    }

    /** "Name II" with the level translations to 10, plain ints beyond. */
    public static Component effectName(MobEffectInstance instance) {
        MutableComponent name = instance.getEffect().value()
                .getDisplayName().copy();
        int amp = instance.getAmplifier();
        if (amp >= 1 && amp <= 9) {
            name.append(CommonComponents.SPACE)
                    .append(Component.translatable(
                            "enchantment.level." + (amp + 1)));
        } else if (amp > 9) {
            // Past level 10 plain digits are shown, e.g. amplifier 14 gives "15".
            name.append(CommonComponents.SPACE).append(String.valueOf(amp + 1));
        }
        return name;
    }

    /** Maps one stored condition to a view, resolving i18n and live answers. */
    static ConditionView storedView(LocalPlayer player, Condition c,
            long now) {
        Optional<ConditionKind> kind = ConditionKinds.get(c.kind());
        Language lang = Language.getInstance();
        String nameKey = ConditionKind.nameKey(c.kind());
        Component name = lang.has(nameKey) ? Component.translatable(nameKey)
                : Component.literal(c.kind().toString());
        // An unregistered kind assumes its current stage is the last, with at least 1.
        int stages = kind.map(ConditionKind::stages).orElse(
                Math.max(1, c.stage()));
        Optional<Component> desc = has(lang, ConditionKind.descKey(c.kind()));
        List<Component> does = new ArrayList<>();
        has(lang, ConditionKind.stageDoesKey(c.kind(), c.stage()))
                .or(() -> has(lang, ConditionKind.doesKey(c.kind())))
                .ifPresent(does::add);
        // the next stage, when there is one
        Optional<Component> next = Optional.empty();
        // Only when a later stage exists; a condition on its final stage shows no "next" line.
        if (stages > 1 && c.stage() < stages) {
            int n = c.stage() + 1;
            Component nextName = has(lang, ConditionKind.stageKey(c.kind(), n))
                    .orElse(Component.translatable(
                            "melnevex_core.condition.stage_n", n));
            Component nextDoes = has(lang,
                    ConditionKind.stageDoesKey(c.kind(), n))
                    .orElse(Component.empty());
            // -1 when the kind is unknown, which selects the timeless "next" wording below.
            long at = kind.map(k -> ConditionRules.nextStageAt(c.startedAt(),
                    ConditionResist.stageTicks(k.stageTicks(), c), k.stages(), c.stage()))
                    .orElse(-1L);
            float rate = player.level().tickRateManager().tickrate();
            // Held only for a timed advance that resistance caps below the next stage; the held
            // wording names the resistance.
            boolean held = at >= 0
                    && ConditionResist.openStage(player, c, n) < n;
            next = Optional.of(held
                    ? Component.translatable(
                            "melnevex_core.condition.next_held",
                            nextName,
                            ConditionResist.of(c).map(l -> ConditionResist
                                    .name(l.resistance())).orElse(Component.empty()),
                            nextDoes)
                    : at >= 0
                    ? Component.translatable(
                            "melnevex_core.condition.next_in", nextName,
                            ConditionTime.clock(Math.max(0, at - now), rate), nextDoes)
                    : Component.translatable("melnevex_core.condition.next",
                            nextName, nextDoes));
        }
        // cure lines: the kind's registered lines plus this instance's own
        List<ConditionView.Cure> cures = new ArrayList<>();
        // Kind cures come first, then the instance's own; no cure lines are deduplicated.
        kind.ifPresent(k -> k.cures().forEach(line ->
                cures.add(new ConditionView.Cure(line, false, -1))));
        c.cures().forEach(line ->
                cures.add(new ConditionView.Cure(line, false, -1)));
        // item remedies with carried counts, only for conditions without
        // a provider
        if (c.provider().isEmpty())
            cures.addAll(CureIndex.remedies(c, player));
        // A kind's own accent wins; the polarity colour is only for unregistered kinds.
        int accent = kind.map(ConditionKind::accent).orElse(
                switch (c.polarity()) {
                    case BANE -> 0xFFFF4D4D;
                    case BOON -> 0xFF9BE34A;
                    case NEUTRAL -> 0xFFB4C2CE;
                });
        List<Component> advanced = new ArrayList<>(List.of(
                Component.literal(c.kind().toString()),
                Component.translatable(
                        "melnevex_core.condition.advanced.stage", c.stage(),
                        stages),
                Component.translatable(
                        "melnevex_core.condition.advanced.ticks",
                        c.hasEnd() ? String.valueOf(c.remaining(now)) : "-1"),
                Component.translatable(
                        "melnevex_core.condition.advanced.mod",
                        modName(c.kind().getNamespace()))));
        // a provider and a severity line only when present
        c.provider().ifPresent(p -> advanced.add(Component.translatable(
                "melnevex_core.condition.advanced.provider", p.toString())));
        // Severity is shown as a percent, e.g. 0.375 gives 38.
        if (c.hasSeverity())
            advanced.add(Component.translatable(
                    "melnevex_core.condition.advanced.severity",
                    Math.round(c.severity() * 100)));
        // resistance: name, amount and factor
        ConditionResist.of(c).ifPresent(l -> advanced.add(Component.translatable(
                "melnevex_core.condition.advanced.resist",
                ConditionResist.name(l.resistance()),
                ConditionResist.whole(l.value()),
                String.format(java.util.Locale.ROOT, "%.2f", l.factor()))));
        // Hidden conditions never reach here; build filters them before calling.
        return new ConditionView("condition:" + c.kind(), c.kind(), name,
                c.polarity(), kind.map(ConditionKind::family)
                        .orElse(Family.AILMENT), accent, desc, does, c.stage(),
                stages, c.severity(), c.magnitude(), next, c.endsAt(),
                c.duration(), c.until(),
                false, c.origin(), List.of(), cures, c.contagious(), true,
                kind.map(ConditionKind::hurts).orElse(false),
                Optional.empty(), Optional.empty(),
                kind.flatMap(ConditionKind::sprite),
                kind.flatMap(ConditionKind::item), advanced,
                ConditionResist.line(c, player.getUUID()),
                kind.flatMap(ConditionKind::school));
    }

    private static Optional<Component> has(Language lang, String key) {
        return lang.has(key) ? Optional.of(Component.translatable(key))
                : Optional.empty();
    }

    static String modName(String namespace) {
        // The vanilla namespace has no mod container, so it is named directly.
        if (namespace.equals("minecraft"))
            return "Minecraft";
        // A namespace with no loaded mod shows the raw namespace.
        return ModList.get().getModContainerById(namespace)
                .map(c -> c.getModInfo().getDisplayName()).orElse(namespace);
    }

    /** The decay-feed name of an ended/blocked entry. */
    public static Component endedName(RecentEnd e) {
        // Effect entries rebuild a one-tick instance only to reuse the level-suffix formatting.
        if (e.effect()) {
            return BuiltInRegistries.MOB_EFFECT.get(e.id())
                    .map(h -> effectName(
                            new MobEffectInstance(h, 1, e.level())))
                    .orElse(Component.literal(e.id().toString()));
        }
        // Condition names fall back to the raw id when untranslated, matching storedView.
        String key = ConditionKind.nameKey(e.id());
        return Language.getInstance().has(key) ? Component.translatable(key)
                : Component.literal(e.id().toString());
    }
}

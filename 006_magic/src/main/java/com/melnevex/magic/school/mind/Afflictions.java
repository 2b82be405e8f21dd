package com.melnevex.magic.school.mind;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveChange;
import com.melnevex.core.nerve.NerveEvent;
import com.melnevex.core.nerve.NerveInfluences;
import com.melnevex.core.nerve.NerveSource;
import com.melnevex.core.nerve.NerveSources;
import com.melnevex.core.nerve.NerveState;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Mind afflictions: forming them from nerve strain or long sleeplessness, watching for the
 * behaviours that ease them, the warm-meal cure for panic, and insomnia's drain on the nerve
 * meters.
 */
public final class Afflictions {

    /**
     * The ways each affliction can end, by cure-message key.
     */
    static final Map<MindRules.Affliction, List<String>> ENDS = new EnumMap<>(Map.of(
            MindRules.Affliction.HALLUCINATIONS, List.of("light", "company", "sleep", "soothe"),
            MindRules.Affliction.PARANOIA, List.of("company", "home", "sleep", "soothe"),
            MindRules.Affliction.PANIC, List.of("meal", "steady", "soothe"),
            MindRules.Affliction.INSOMNIA, List.of("sleep", "soothe")));
    /**
     * Source id of insomnia's origin and of its nerve drain.
     */
    public static final Identifier INSOMNIA_SOURCE = id("insomnia");
    /**
     * The transient attack-speed modifier applied while panicking.
     */
    public static final Identifier PANIC_MODIFIER = id("panic");
    public static final Identifier CAME_THROUGH = id("came_through");
    // meaning of the progress[] columns
    private static final int LIGHT = 0, COMPANY = 1, STEADY = 2;
    // per player, per affliction, a small progress counter toward each step
    private static final Map<UUID, int[][]> PROGRESS = new ConcurrentHashMap<>();
    // when formation was last attempted, per player
    private static final Map<UUID, Long> LAST_FORMED = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(NerveEvent.BandChanged.class, Afflictions::bandChanged);
        NeoForge.EVENT_BUS.addListener(NerveEvent.Recovered.class, e -> clearAll(e.getPlayer()));
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Afflictions::playerTick);
        NeoForge.EVENT_BUS.addListener(PlayerWakeUpEvent.class, Afflictions::woke);
        // Per-player progress and cooldown entries are dropped on logout, so a returning player
        // starts with fresh counters and can have formation tried immediately.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                e -> {
                    PROGRESS.remove(e.getEntity().getUUID());
                    LAST_FORMED.remove(e.getEntity().getUUID());
                });
        NerveInfluences.register(Afflictions::insomnia);
        // warm meals cure panic
        Cures.register(Cure.tag(id("warm_meal_settles"), CoreNerve.WARM_MEALS).kind(MindConditions.PANIC.getId()).build());
    }

    /**
     * A worsening dip is the cue for the mind to give way.
     */
    private static void bandChanged(NerveEvent.BandChanged event) {
        // OVERWHELMED is excluded even though it is at least SHAKEN, so only worsening into a band
        // from SHAKEN up to, but not including, OVERWHELMED triggers formation.
        if (event.worse() && event.getTo().atLeast(NerveBand.SHAKEN) && event.getTo() != NerveBand.OVERWHELMED) {
            form(event.getPlayer());
        }
    }

    /**
     * Formation is <i>also</i> retried while the player stays shaken, since the band event only
     * fires when a band is crossed.
     */
    private static void playerTick(EntityTickEvent.Post event) {
        // Adding the entity id spreads players across the 20 ticks of each second, so each player
        // is checked once a second but not all on the same tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || (player.level().getGameTime() + player.getId()) % 20 != 0) {
            return; // staggered: a second per player
        }
        NerveBand band = Nerve.band(player);
        if (!band.atLeast(NerveBand.SHAKEN) || band == NerveBand.OVERWHELMED) {
            return;
        }
        Long last = LAST_FORMED.get(player.getUUID());
        // 30 * 60 = 1800 ticks, so a player staying shaken gets at most one retry every 90 seconds
        // at 20 ticks per second.
        if (last != null && player.level().getGameTime() - last < 30 * 60) {
            return; // don't re-try every second forever while in the band
        }
        form(player);
    }

    /**
     * Tries to form the afflictions the player's current strain has earned. Returns what formed.
     */
    public static List<MindRules.Affliction> form(ServerPlayer player) {
        // The timestamp is recorded before the checks, so a clear-eyed or disabled player still
        // waits out the retry cooldown.
        LAST_FORMED.put(player.getUUID(), player.level().getGameTime());
        if (Nerve.clearEyed(player) || !Nerve.enabled(player)) {
            return List.of();
        }
        ArrayList<MindRules.Affliction> formed = new ArrayList<>();
        Strain strongest = strongest(player);
        // At most one strain affliction forms per attempt, and only if the player does not already
        // have that condition.
        if (strongest != null && !MindConditions.has(player, MindConditions.of(strongest.affliction()))) {
            if (apply(player, strongest.affliction(), strongest.origin())) {
                formed.add(strongest.affliction());
            }
        }
        if (sleepless(player) && !MindConditions.has(player, MindConditions.INSOMNIA)) {
            Component label = Component.translatable("condition.melnevex_magic.insomnia.origin");
            if (apply(player, MindRules.Affliction.INSOMNIA, Origin.environment(INSOMNIA_SOURCE, label, player))) {
                formed.add(MindRules.Affliction.INSOMNIA);
            }
        }
        return formed;
    }

    /**
     * What's straining the player, and who (or what) did it.
     */
    public record Strain(MindRules.Affliction affliction, Origin origin) {
    }

    /**
     * The deepest strain on the current reading: a recent sharp drop inside the settling window, else the largest standing drain. A recent drop the player caused themselves never forms anything.
     */
    public static @Nullable Strain strongest(ServerPlayer player) {
        NerveState state = Nerve.state(player);
        long now = player.level().getGameTime();
        for (NerveChange change : state.recent()) {
            // A drop counts only if it happened within 600 ticks and lowered the nerve by at least
            // 5; smaller losses and any gain are skipped.
            if (now - change.when() > 600L || change.amount() > -5f){
                continue;
            }
            if (ConditionResist.ownDoing(change.origin(), player.getUUID()))
                continue; // never at the cost of one's own choice
            // The first qualifying entry in recent() wins, so its order decides which drop forms
            // an affliction; only when none qualifies does the largest standing drain get a
            // chance.
            MindRules.Affliction affliction = MindRules.leaves(change.id(), true);
            if (affliction != null)
                return new Strain(affliction, change.origin());
        }
        NerveSource worst = null;
        for (NerveSource src : state.sources()) {
            // Drains are compared by perMinute, so the most negative rate wins; for example -3
            // beats -1.
            if (src.kind().drains() && src.perMinute() < 0 && (worst == null || src.perMinute() < worst.perMinute())) {
                worst = src;
            }
        }
        if (worst == null)
            return null;
        MindRules.Affliction affliction = MindRules.leaves(worst.id(), false);
        return affliction == null ? null : new Strain(affliction, worst.origin());
    }

    /**
     * Applies the affliction's condition with the given origin; panic also carries its magnitude text.
     */
    public static boolean apply(ServerPlayer player,
                                MindRules.Affliction affliction, Origin origin) {
        // The get() assumes every affliction has a registered condition kind.
        ConditionKind kind = MindConditions.of(affliction).get();
        // The level is 1 and the duration 12000 ticks, which is ten minutes at 20 ticks per
        // second.
        Condition condition = Conditions.create(kind, 1, 12000, origin,
                player.level().getGameTime());
        if (affliction == MindRules.Affliction.PANIC) {
            condition = condition.withMagnitude(
                    Component.translatable("condition.melnevex_magic.panic.magnitude"));
        }
        // Returns false when Conditions.apply gives nothing back, so the caller leaves that
        // affliction out of the formed list.
        return Conditions.apply(player, condition).isPresent();
    }

    /**
     * Three days since sleep — tracked by statistic, so sleeping genuinely resets it.
     */
    public static boolean sleepless(ServerPlayer player) {
        // 72000 ticks is three in-game days of 24000 ticks each.
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)) >= 72000;
    }

    /**
     * Per-tick hook for an affliction: paused while clear-eyed, otherwise panic slows the hands and the condition is cured once a way out is walked.
     */
    static void tick(ServerLevel level, LivingEntity holder, Condition condition,
                     MindRules.Affliction affliction) {
        if (!(holder instanceof ServerPlayer player)) {
            return;
        }
        Identifier kind = MindConditions.of(affliction).getId();
        if (Nerve.clearEyed(player)) {
            // while the nerves hold, they hold: pause the drain and, for panic, the shaking
            if (condition.hasEnd()) {
                // Pushing the end 20 ticks later freezes the remaining duration; this assumes the
                // hook runs once per second, otherwise the condition would grow or shrink while
                // clear-eyed.
                Conditions.update(player, kind, current -> current.withEndsAt(current.endsAt() + 20));
            }
            if (affliction == MindRules.Affliction.PANIC) {
                hands(player, 0);
            }
            return;
        }
        if (affliction == MindRules.Affliction.PANIC) {
            // -0.15 is applied as a total multiplier on attack speed, scaled by the resist factor:
            // with a factor of 1, attack speed drops by 15%.
            hands(player, -0.15 * ConditionResist.factor(condition));
        }
        String way = wayOut(player, affliction);
        if (way != null) {
            Conditions.cure(player, kind,
                    Component.translatable("condition.melnevex_magic." + affliction.id() + ".cure." + way));
        }
    }

    /**
     * Advances the player's progress toward each way out and returns the one that was completed, if any.
     */
    private static @Nullable String wayOut(ServerPlayer player,
                                           MindRules.Affliction affliction) {
        // The progress table is one row per affliction by ordinal and three columns (light,
        // company, steady), so reordering or adding affliction values changes which row belongs to
        // which condition.
        int[] progress = PROGRESS.computeIfAbsent(player.getUUID(),
                k -> new int[MindRules.Affliction.values().length][3])[affliction.ordinal()];
        NerveState state = Nerve.state(player);
        boolean company = false, home = false;
        for (NerveSource src : state.sources()) {
            if (src.id().equals(NerveSources.COMPANY) || src.id().equals(NerveSources.MUSIC)) {
                company = true; // music together counts as company
            }
            if (src.id().equals(NerveSources.HOME)) {
                home = true;
            }
        }
        // Light of 10 or more counts as bright.
        boolean bright = NerveSources.light(player) >= 10;
        progress[LIGHT] = bright ? progress[LIGHT] + 1 : progress[LIGHT];
        progress[COMPANY] = company ? progress[COMPANY] + 1 : progress[COMPANY];
        // Only the steady column resets when the band slips, so panic needs 120 consecutive ticks
        // in STEADY, while light and company accumulate across gaps until the affliction ends.
        progress[STEADY] = Nerve.band(player) == NerveBand.STEADY ? progress[STEADY] + 1 : 0;    // steady means <i>sustained</i>
        return switch (affliction) {
            // Light is checked before company, so if both thresholds are met, the cure message
            // names light.
            case HALLUCINATIONS -> progress[LIGHT] >= 30 ? "light" : progress[COMPANY] >= 60 ? "company" : null;
            // Being at home cures paranoia as soon as it is seen, without any build-up.
            case PARANOIA -> home ? "home" : progress[COMPANY] >= 60 ? "company" : null;
            case PANIC -> progress[STEADY] >= 120 ? "steady" : null;
            // Insomnia ends as soon as the sleep statistic falls below the three-day mark.
            case INSOMNIA -> sleepless(player) ? null : "sleep";
        };
    }

    /**
     * Clears the condition's progress and, for panic, returns the hands.
     */
    static void ended(LivingEntity holder, MindRules.Affliction affliction) {
        int[][] progress = PROGRESS.get(holder.getUUID());
        if (progress != null) {
            // Only this affliction's row is reset; the others keep their progress.
            progress[affliction.ordinal()] = new int[3];
        }
        if (affliction == MindRules.Affliction.PANIC) {
            hands(holder, 0);
        }
    }

    private static void hands(LivingEntity holder, double amount) {
        AttributeInstance speed = holder.getAttribute(Attributes.ATTACK_SPEED);
        if (speed == null) {
            return;
        }
        // Zero means remove the modifier; any other amount replaces the existing panic modifier in
        // place.
        if (amount == 0) {
            speed.removeModifier(PANIC_MODIFIER);
        } else {
            speed.addOrUpdateTransientModifier(new AttributeModifier(PANIC_MODIFIER, amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Waking from a full sleep cures hallucinations, paranoia and insomnia.
     */
    private static void woke(PlayerWakeUpEvent event) {
        // A wake-up without a full sleep cures nothing.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isSleepingLongEnough()) {
            return;
        }
        for (MindRules.Affliction affliction : List.of(MindRules.Affliction.HALLUCINATIONS,
                MindRules.Affliction.PARANOIA, MindRules.Affliction.INSOMNIA)) {
            Conditions.cure(player, MindConditions.of(affliction).getId(),
                    Component.translatable("condition.melnevex_magic." + affliction.id() + ".cure.sleep"));
        }
    }

    // ---------- cures ----------
    public static int clearAll(ServerPlayer player) {
        int count = 0;
        for (MindRules.Affliction affliction : MindRules.Affliction.values()) {
            if (Conditions.cure(player, MindConditions.of(affliction).getId(),
                    Component.translatable("condition.melnevex_magic.affliction.came_through"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cures only the most recently started affliction and returns it, or null when there is none;
     * with equal start times, the first in enum order is kept.
     */
    public static MindRules.@Nullable Affliction soothe(LivingEntity holder) {
        MindRules.Affliction newest = null;
        long newestStart = Long.MIN_VALUE;
        for (MindRules.Affliction affliction : MindRules.Affliction.values()) {
            Optional<Condition> condition = Conditions.get(holder, MindConditions.of(affliction).getId());
            if (condition.isPresent() && condition.get().startedAt() > newestStart) {
                newestStart = condition.get().startedAt();
                newest = affliction;
            }
        }
        if (newest != null) {
            Conditions.cure(holder, MindConditions.of(newest).getId(),
                    Component.translatable("condition.melnevex_magic." + newest.id() + ".cure.soothe"));
        }
        return newest;
    }

    /**
     * The press of sleep: while insomnia holds, a share of whatever would have restored the mind is drained again.
     */
    private static void insomnia(ServerPlayer player, Consumer<NerveSource> out) {
        Optional<Condition> condition = Conditions.get(player, MindConditions.INSOMNIA.getId());
        if (condition.isEmpty() || Nerve.clearEyed(player)) {
            return;
        }
        float restores = 0;
        for (NerveSource src : Nerve.state(player).sources()) {
            // Only RESTORE sources are summed.
            if (src.kind() == NerveSource.Kind.RESTORE) {
                restores += src.perMinute();
            }
        }
        // With no positive restore total, no drain is added.
        if (restores <= 0) {
            return;
        }
        // With a resist factor of 1 the share is 0.5, so 8 per minute of restore produces a 4 per
        // minute drain.
        float share = (float) (0.5 * ConditionResist.factor(condition.get()));
        // The amount passed is positive; NerveSource.drain is responsible for treating it as a
        // loss.
        out.accept(NerveSource.drain(INSOMNIA_SOURCE,
                Component.translatable("nerve.melnevex_magic.source.insomnia"),
                restores * share, condition.get().origin()));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private Afflictions() {
    }
}

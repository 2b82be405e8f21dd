package com.melnevex.magic.school.mind;

import java.util.Locale;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The School of Mind's rules: the nerve prices, every duration, the charm
 * ladder and its caps, the diminishing thresholds, and the four afflictions'
 * names and sources.
 */
public final class MindRules {

    /** The four afflictions, by name. */
    public enum Affliction {
        HALLUCINATIONS,
        PARANOIA,
        PANIC,
        INSOMNIA;

        /** The lower-case key of this affliction. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // === Simple casts ======================================================

    /** Nerve price of Dread. */
    public static final float DREAD_NERVE = 4f;
    /** Nerve price of Unnerve. */
    public static final float UNNERVE_NERVE = 3f;
    /** Nerve price of Command, the school's highest. */
    public static final float COMMAND_NERVE = 5f;

    public static final float SOOTHE_NERVE = 20f;
    /**
     * 600 ticks, thirty seconds at twenty ticks each.
     */
    public static final int RALLY_TICKS = 1200 / 2;
    public static final float RALLY_NERVE = 5f;
    /** The goat horn is the school's instrument: Rally lasts 50 % longer with one. */
    public static final double HORN_FACTOR = 1.5;

    public static final float EMBOLDENED_DARKNESS = 0.5f;
    public static final double EMBOLDENED_ARMOR = 1.0;

    // === Fear: durations, caps, the shared ladder ==========================

    public static final int DREAD_TICKS = 160;
    public static final int DAUNT_TICKS = 2 * 20;
    public static final int FLEE_BLOCKS = 16;

    public static final int BEGUILE_TICKS = 30 * 20;
    /**
     * Five minutes, or 6000 ticks.
     */
    public static final int RESENTFUL_TICKS = 60 * 20 * 5;
    public static final int RESENTFUL_HUNT_TICKS = 20 * 60;

    public static final double CHARM_REACH = 32.0;
    public static final double FOLLOW_BLOCKS = 5.0;
    public static final double DEFEND_REACH = 16.0;

    /** Baseline level cap at power 1 and arcana 0 — the charm ladder's bottom rung. */
    public static final int CHARM_BASE_LEVEL = 5;
    /** An elite mob may not be charmed unless the cap clears it by this many levels. */
    public static final int ELITE_MARGIN = 10;
    /** Levels gained per half point of power above 1. */
    public static final int AMPLIFY_LEVELS = 4;
    public static final double FIGHTING_SAVE = 0.5;

    // === Pressure ==========================================================

    public static final float UNNERVE_AMOUNT = 12f;
    public static final int UNNERVED_TICKS = 200;
    public static final double UNNERVED_DAMAGE = -0.25;
    public static final int COMMAND_TICKS = 200;
    public static final double COMMAND_REACH = 24.0;

    // === Thresholds for the passive ========================================

    public static final double CHARM_BLOCKED_AT = 8.0 * 5;
    public static final double DAUNT_BLOCKED_AT = 10.0 * 5;
    public static final double DREAD_BLOCKED_AT = 12.0 * 5;

    // === Darkness and the four afflictions ================================

    public static final int AFFLICTION_TICKS = 60 * 20 * 10;
    /**
     * 1800 ticks, which is ninety seconds, unlike AFFLICTION_TICKS, which is ten minutes.
     */
    public static final int AFFLICTION_AGAIN_TICKS = 30 * 60;
    public static final int LIGHT_SECONDS = 30;
    public static final int COMPANY_SECONDS = 60;
    public static final int STEADY_SECONDS = 120;
    public static final int BRIGHT_LIGHT = 10;

    public static final double PANIC_ATTACK_SPEED = -0.15;

    public static final int SLEEPLESS_TICKS = 60 * 20 * 60;
    public static final float INSOMNIA_SHARE = 0.5f;

    public static final int RECENT_ATTACK_TICKS = 30 * 20;
    public static final float RECENT_ATTACK_NERVE = 5f;
    public static final int DR_WINDOW_TICKS = 18 * 20;

    // === Laws ===============================================================

    private MindRules() {
    }

    /**
     * How many followers you may hold at once: one baseline, one more at
     * arcana 25 and another at 50.
     */
    public static int charmCap(int arcana) {
        // Arcana 24 gives 1, 25 gives 2, and 50 or more gives 3; it never goes above 3.
        return 1 + (arcana >= 25 ? 1 : 0) + (arcana >= 50 ? 1 : 0);
    }

    /**
     * The level the charm ladder reaches: a flat bottom rung, arcana
     * climbing it, power stretching it.
     */
    public static int levelCap(int arcana, double power) {
        // Negative arcana and power below 1 add nothing. Arcana counts in integer halves; for
        // example arcana 9 at power 1.5 gives 5 + 4 + 4 = 13.
        return CHARM_BASE_LEVEL
                + Math.max(0, arcana) / 2
                + (int) Math.round(Math.max(0.0, power - 1.0) * 2.0 * AMPLIFY_LEVELS);
    }

    /** Ladder test for one mob: its level, plus the elite margin, against the cap. */
    public static boolean withinCap(int level, boolean elite, int cap) {
        // For example, cap 13 admits an ordinary level 13 mob, but an elite one only up to level
        // 3.
        return level + (elite ? ELITE_MARGIN : 0) <= cap;
    }

    /**
     * The shared ladder of a coercive source: the first hit lands whole,
     * the second at half strength, a third does not take at all.
     *
     * @param priorHits how many times the target already fell to this source
     * @return 1.0, 0.5, or 0 — never anything else
     */
    public static double diminishing(int priorHits) {
        // A negative count is treated like no prior hits.
        return priorHits <= 0 ? 1.0 : priorHits == 1 ? 0.5 : 0.0;
    }

    /** Scales a base duration by the step's duration, never below twenty ticks. */
    public static int ticks(int base, double duration) {
        // The duration factor never shrinks a base, and the result is at least 20; for example,
        // base 160 at duration 2.5 gives 400.
        return (int) Math.max(20L, Math.round(base * Math.max(1.0, duration)));
    }

    /**
     * Which affliction a nerve loss from this source leaves, or {@code null}
     * when it leaves none.
     *
     * @param attack whether the loss came from an attack; sources not listed
     *               here then leave panic
     */
    public static @Nullable Affliction leaves(Identifier source, boolean attack) {
        // Paths are matched only in the core namespace; unknown core paths, like any other
        // namespace, leave panic only for attacks.
        if (source.getNamespace().equals("melnevex_core")) {
            return switch (source.getPath()) {
                case "darkness", "abyss", "deep_dark" -> Affliction.HALLUCINATIONS;
                case "place", "alone" -> Affliction.PARANOIA;
                case "hunted", "hurt_in_dark" -> Affliction.PANIC;
                // These calming sources never leave an affliction, even when marked as an attack.
                case "refill", "resolve", "steadied", "nerve", "warm_meal",
                        "light", "company", "music", "campfire", "home",
                        "sleep" -> null;
                default -> attack ? Affliction.PANIC : null;
            };
        }
        return attack ? Affliction.PANIC : null;
    }
}

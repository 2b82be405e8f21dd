package com.melnevex.core.resist;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The result of exposing a creature to an ailment — enough to scale durations, dampen
 * potencies and describe what was shaken off.
 */
public record Resisted(ResistKind resistance, double value, double strength, ResistMath.Outcome outcome) {

    /** An untouched outcome. */
    public static Resisted none(ResistKind resistance, double strength) {
        // Value 0 is neutral, matching NONE.
        return new Resisted(resistance, 0, strength, ResistMath.Outcome.NONE);
    }

    public boolean blocked() { return outcome == ResistMath.Outcome.IMMUNE; }

    /** The share that lands: 0..2. */
    public double factor() { return blocked() ? 0.0 : ResistMath.factor(value); }

    /** The share shed, in percent — what the resisted/worsened messages quote. */
    public int percent() { return blocked() ? 100 : ResistMath.percent(value); }

    /** A duration in ticks into the share that lands. */
    public int ticks(int ticks) { return blocked() ? 0 : ResistMath.scaleTicks(value, ticks); }

    /**
     * Blocked always returns zero regardless of the resistance value.
     */
    public double amount(double amount) { return blocked() ? 0.0 : ResistMath.scale(value, amount); }

    public double chance(double base) { return blocked() ? 0.0 : ResistMath.chance(value, base); }

    /** The chat line for a blocked, reduced or worsened ailment; an untouched outcome stays silent. */
    public Component describe() {
        return switch (outcome) {
            case IMMUNE -> Component.translatable("resist.melnevex_core.immune",
                    Component.translatable(resistance.attribute().value().getDescriptionId()), whole(value));
            case RESISTED -> Component.translatable("resist.melnevex_core.resisted", percent());
            // Negated so the message quotes a positive increase, e.g. 50 for factor 1.5.
            case WORSENED -> Component.translatable("resist.melnevex_core.worsened", -percent());
            case NONE -> Component.empty();
        };
    }

    private static String whole(double v) {
        // Values within 0.05 of a whole number print without decimals, e.g. 39.97 as "40", 12.3 as
        // "12.3".
        return Math.abs(v - Math.rint(v)) < 0.05 ? Long.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
    }
}

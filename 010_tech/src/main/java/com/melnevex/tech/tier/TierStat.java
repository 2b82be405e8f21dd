package com.melnevex.tech.tier;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * One figure of a tier spec: its key (translated as {@code tier.melnevex_tech.stat.<key>}), its
 * value and unit, and which way is better, so two tiers can be compared stat by stat.
 */
public record TierStat(String key, double value, Unit unit, Better better) {

    /** Which way a figure improves. */
    public enum Better { MORE, LESS, NEITHER }

    /** The unit a figure is shown in. */
    public enum Unit {
        COUNT(""),
        WATTS(" W"),
        JOULES(" J"),
        SECONDS(" s"),
        ITEMS_PER_MINUTE(" items/min"),
        MILLIBUCKETS_PER_SECOND(" mB/s");

        private final String suffix;

        Unit(String suffix) {
            this.suffix = suffix;
        }

        public String suffix() {
            return suffix;
        }
    }

    /** A figure where more is better. */
    public static TierStat more(String key, double value, Unit unit) {
        return new TierStat(key, value, unit, Better.MORE);
    }

    /** A figure where less is better. */
    public static TierStat less(String key, double value, Unit unit) {
        return new TierStat(key, value, unit, Better.LESS);
    }

    /** A figure that is neither better nor worse when it changes, such as the draw. */
    public static TierStat neutral(String key, double value, Unit unit) {
        return new TierStat(key, value, unit, Better.NEITHER);
    }

    /** A number as shown: whole numbers without a point, others with up to two decimals. */
    public static String number(double value) {
        // The 1e15 bound keeps the cast to long exact, so 3.0 prints as 3. NaN and the infinities
        // fail this test and go on to the format.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long) value);
        // Locale.ROOT keeps the decimal point a dot in any locale. 2.456 formats as 2.46.
        String s = String.format(Locale.ROOT, "%.2f", value);
        // Trailing zeros go: 0.50 reads 0.5.
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        // A value that rounds to a whole number loses its zeros and then the bare point. 1.999
        // gives 2.00, then 2.
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /** The value with its unit, e.g. "40 W". */
    public String text() {
        return number(value) + unit.suffix();
    }

    /** The translated name and the value. */
    public MutableComponent line() {
        // A space separates the translated name from the figure, as in the name followed by 40 W.
        return Component.translatable("tier.melnevex_tech.stat." + key).append(" " + text());
    }

    /** Whether {@code other} (the same stat at another tier) is an improvement on this one. */
    public boolean improvedBy(TierStat other) {
        // Only the values are compared; key and unit are not checked. NEITHER is never an
        // improvement, so such a stat is never shown green.
        return switch (better) {
            case MORE -> other.value > value;
            case LESS -> other.value < value;
            case NEITHER -> false;
        };
    }
}

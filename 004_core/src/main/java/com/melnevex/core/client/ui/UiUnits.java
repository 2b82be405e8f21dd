package com.melnevex.core.client.ui;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Number + unit formatting in SI style: 1.4 kW, 5.00 A, 120 V, 50 mB, 5 s.
 */
public final class UiUnits {

    private UiUnits() {}

    public static Component watts(double watts) {
        return Component.literal(si(watts) + "W");
    }

    public static Component joules(double joules) {
        return Component.literal(si(joules) + "J");
    }

    /** Pressure in atmospheres: one decimal below 10 atm, whole numbers above. */
    public static Component atmospheres(double atm) {
        return Component.literal(atm >= 10 ? Math.round(atm) + " atm" : String.format(Locale.ROOT, "%.1f atm", atm));
    }

    /** Temperature in whole degrees Celsius. */
    public static Component celsius(double celsius) {
        return Component.literal(Math.round(celsius) + " °C");
    }

    public static Component volts(double volts) {
        return Component.literal(trim(volts) + " V");
    }

    public static Component amps(double amps) {
        // Current always shows two decimals.
        return Component.literal(String.format(Locale.ROOT, "%.2f A", amps));
    }

    /** Fluids in millibuckets; from 10000 mB on they are shown in buckets (1000 mB is 1 B). */
    public static Component millibuckets(double mb) {
        // Below 10000 mB values round to whole mB; 12500 mB reads as "12.5 B".
        return Component.literal(mb >= 10_000 ? trim(mb / 1000) + " B" : Math.round(mb) + " mB");
    }

    /** A per-second rate; rates below one per second are shown per minute. */
    public static Component rate(double perSecond, String unit) {
        // Zero and negative rates stay per second; 0.25/s reads as "15 unit/min".
        if (perSecond > 0 && perSecond < 1) return Component.literal(trim(perSecond * 60) + " " + unit + "/min");
        return Component.literal(trim(perSecond) + " " + unit + "/s");
    }

    /** A tick count spelled as a time span, rounded up to whole seconds: 95 ticks reads as "5 s". */
    public static Component ticks(long ticks) {
        // Adding 19 before dividing rounds up, so 1 tick reads "1 s" and 0 reads "0 s".
        long seconds = (ticks + 19) / 20;
        if (seconds < 60) return Component.literal(seconds + " s");
        // Trailing zero seconds are dropped: 3600 s goes to hours, 90 s reads "1 min 30 s".
        if (seconds < 3600) return Component.literal(seconds / 60 + " min" + (seconds % 60 == 0 ? "" : " " + seconds % 60 + " s"));
        return Component.literal(seconds / 3600 + " h" + ((seconds % 3600) / 60 == 0 ? "" : " " + (seconds % 3600) / 60 + " min"));
    }

    /** A grouped count: 12400 items, 10 lanes, 3 ticks. */
    public static Component count(long n, String unit) {
        return Component.literal(Ui.grouped(n) + " " + unit);
    }

    /** Percent rounded to a whole number. */
    public static Component percent(double fraction) {
        return Component.literal(Math.round(fraction * 100) + "%");
    }

    // 1.4 k / 640 / 1.2 M: SI prefix followed by a space, ready for the unit symbol.
    public static String si(double value) {
        double a = Math.abs(value);
        if (a >= 1_000_000) return trim(value / 1_000_000) + " M";
        if (a >= 1_000) return trim(value / 1_000) + " k";
        return trim(value) + " ";
    }

    public static String trim(double v) {
        // At 100 and above, or for whole numbers, no decimal is shown; 99.96 gives "100.0" since
        // only the input is checked.
        if (Math.abs(v) >= 100 || v == Math.rint(v)) return Long.toString(Math.round(v));
        return String.format(Locale.ROOT, "%.1f", v);
    }
}

package com.melnevex.core.environment;

import java.util.Locale;

/**
 * How the instruments and the body write their numbers: a fixed number of digits and the unit,
 * always in the root locale so the text does not change with the server's language.
 */
public final class Units {

    /** Height above sea level in whole metres, signed, thousands grouped: {@code "+120 m"}, {@code "+1,100 m"}, {@code "-35 m"}. */
    public static String altitude(double metres) {
        // Math.round rounds halves upward, so -0.5 prints as "+0 m". The root locale groups
        // thousands with commas.
        return String.format(Locale.ROOT, "%+,d m", Math.round(metres));
    }

    /** A pressure in atmospheres to two places: {@code "1.00 atm"}. */
    public static String atmospheres(double atm) {
        return String.format(Locale.ROOT, "%.2f atm", atm);
    }

    /** A temperature to one place: {@code "14.5 °C"}. */
    public static String celsius(double c) {
        return String.format(Locale.ROOT, "%.1f °C", c);
    }

    /** A length to one place: {@code "12.0 m"}. */
    public static String metres(double m) {
        return String.format(Locale.ROOT, "%.1f m", m);
    }

    /** A pressure given in kPa, written in hPa as a barometer shows it: {@code "1013 hPa"}. */
    public static String pressure(double kpa) {
        // Multiplying by ten turns kPa into hPa: 101.325 kPa prints as "1013 hPa".
        return String.format(Locale.ROOT, "%.0f hPa", kpa * 10.0);
    }

    private Units() {
    }
}

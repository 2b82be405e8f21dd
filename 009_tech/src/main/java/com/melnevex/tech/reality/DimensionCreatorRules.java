package com.melnevex.tech.reality;

import com.melnevex.tech.computer.bus.DeviceException;

import java.util.List;
import java.util.Locale;

/**
 * The names and arithmetic the dimension creator's interfaces share.
 */
public final class DimensionCreatorRules {

    /** Names the machine accepts. */
    public static final List<String> TERRAINS = List.of("flat", "hills", "mountains", "islands");
    public static final List<String> CLIMATES = List.of("planet", "frozen", "cold", "temperate", "warm", "tropical");

    /**
     * The size cap a core unlocks, indexed by tier.
     */
    public static final int[] TIER_SIZES = { 0, 1, 4, 16, 64, 256 };

    private DimensionCreatorRules() {
    }

    /** The tier bracket a size cap falls in. */
    public static int tier(int maxSize) {
        // Scans from the largest cap down, so the highest bracket reached wins. For example, 20
        // gives tier 3 (16) and 0 gives tier 0.
        for (int t = TIER_SIZES.length - 1; t > 0; t--) {
            if (maxSize >= TIER_SIZES[t]) return t;
        }
        return 0;
    }

    public static int index(List<String> names, String name) {
        // An unknown name falls back to the first entry rather than -1.
        return Math.max(0, names.indexOf(name));
    }

    public static String at(List<String> names, int index) {
        // Out-of-range indices clamp to the first or last name.
        return names.get(Math.clamp(index, 0, names.size() - 1));
    }

    public static String pick(List<String> names, Object value, String what) {
        // Matching ignores case and surrounding spaces, so " Hills " picks "hills". The error
        // echoes the raw value.
        String wanted = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if (names.contains(wanted)) return wanted;
        throw new DeviceException("no " + what + " '" + value + "'; try " + String.join(", ", names));
    }

    public static int number(Object value) {
        // Numbers are rounded; anything else is parsed as text, so "4" works too
        return value instanceof Number n
                ? (int) Math.round(n.doubleValue())
                : numeric(value);
    }

    private static int numeric(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new DeviceException("expected a number, got " + value);
        }
    }

    /** Folds a free-form label toward an identifier charset, at most 24 characters. */
    public static String name(String raw) {
        StringBuilder out = new StringBuilder();
        for (char c : raw.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_') {
                out.append(c);
            } else if (c == ' ' || c == '-') {
                out.append('_');
            }
            // Stops after the 24th kept character; dropped characters don't count, so "a!b"
            // becomes "ab". An all-symbol label gives an empty name.
            if (out.length() >= 24) break;
        }
        return out.toString();
    }

    /** Seconds to pay the cost of a size at a wattage; under 0 means never. */
    public static double seconds(int size, double watts) {
        // Zero or negative wattage returns -1 rather than dividing by zero or giving a negative
        // time.
        return watts <= 0 ? -1 : DimensionCreatorBlockEntity.cost(size) / watts;
    }
}

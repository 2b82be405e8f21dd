package com.melnevex.core.perf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared plumbing for the dormant benchmark instrumentation: reads the opt-in
 * {@code -Dhardhoof.bench} / {@code -Dhardhoof.tall.probe} switches once, and holds the replicate statistics and
 * CSV writing used by the meters.
 */
public final class Bench {

    /** Bench name from {@code -Dhardhoof.bench}. Empty means off. */
    public static final String NAME = property("melnevex.bench");
    /**
     * Computed once at class load, so setting the property later in the run has no effect.
     */
    public static final boolean ON = !NAME.isEmpty();

    /** Set by {@code -Dhardhoof.tall.probe}. */
    public static final boolean TALL_PROBE =
            !property("melnevex.tall.probe").isEmpty();

    private Bench() {
    }

    /** A bench switch, trimmed, with an explicit {@code false} meaning off (empty). */
    public static String property(String key) {
        String v = System.getProperty(key, "").trim();
        // Any casing of "false" counts as unset, so "-Dhardhoof.bench=False" keeps benchmarking
        // off.
        return v.equalsIgnoreCase("false") ? "" : v;
    }

    public static String label() {
        return property("melnevex.bench.label");
    }

    /** CSV filename: {@code <stem>[-<label>].csv}. */
    public static String csvName(String stem, String label) {
        // A null or blank label gives just the stem, e.g. "light" and "" give "light.csv", while
        // "light" and "a" give "light-a.csv".
        return stem + (label == null || label.isBlank() ? "" : "-" + label) + ".csv";
    }

    /** Median of the values; NaN when there are none. */
    public static double median(double... v) {
        if (v.length == 0) return Double.NaN;
        // Sorts a copy so the caller's array keeps its order.
        double[] s = v.clone();
        Arrays.sort(s);
        int n = s.length / 2;
        // For an even count this averages the two middle values, e.g. {1, 3, 5, 9} gives (3 + 5) /
        // 2 = 4.
        return s.length % 2 == 1 ? s[n] : (s[n - 1] + s[n]) / 2;
    }

    /** Relative range {@code (max - min) / |median|}; 0 for fewer than two values or a zero median. */
    public static double spread(double... v) {
        if (v.length < 2) return 0;
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (double x : v) { min = Math.min(min, x); max = Math.max(max, x); }
        double med = median(v);
        // A zero median returns 0 instead of dividing by zero; e.g. {2, 4, 6} gives (6 - 2) / 4 =
        // 1.0.
        return med == 0 ? 0 : (max - min) / Math.abs(med);
    }

    /** Percentile of the first {@code n} entries of an already sorted array, rounding the index down. */
    public static double percentile(long[] sorted, int n, double q) {
        if (n == 0) return Double.NaN;
        // The index rounds down and is capped at n - 1, e.g. q = 0.9 with n = 5 reads index
        // floor(3.6) = 3; q above 1 still reads the last entry.
        return sorted[Math.min(n - 1, (int) Math.floor(q * (n - 1)))];
    }

    /** A cell for the CSVs: empty for NaN or infinite values. */
    public static String num(double value, int decimals) {
        // Locale.ROOT keeps the decimal separator a dot, so a comma-using default locale cannot
        // split a cell in two.
        return Double.isNaN(value) || Double.isInfinite(value) ? "" : String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /** Writes the CSV (creating parents) and returns its path; throws on IO failure. */
    public static Path writeCsv(Path file, String header, List<String> rows) {
        try {
            // A bare filename has no parent, so the directory step is skipped.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            StringBuilder out = new StringBuilder(header).append('\n');
            for (String row : rows) out.append(row).append('\n');
            // Replaces any existing file of that name rather than appending to it.
            Files.writeString(file, out);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException("could not write " + file, e);
        }
    }
}

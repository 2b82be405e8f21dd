package com.melnevex.core.client.dev.probe.scenario;

import com.melnevex.core.client.dev.ScreenCapture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Machinery shared by the probe scenarios: capture naming, CSV
 * accumulation with explicit columns, latency sampling, and game-state
 * setup.
 *
 * <p>The CSV contract in {@link #appendCsv}/{@link #row}: header first,
 * columns chosen by name.
 */
public final class ScenarioKit {
    private ScenarioKit() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Render distance for capture-producing scenarios, 12 by default.
     * Overridden by {@code -Dhardhoof.tall.probe.rd=N}.
     */
    public static final int RD = Integer.getInteger("melnevex.tall.probe.rd", 12);

    /**
     * Run tag, from {@code -Dhardhoof.tall.probe.tag=…}. Empty by default.
     */
    public static final String TAG = System.getProperty("melnevex.tall.probe.tag", "").trim();

    /** This run's id: the tag, or {@code run} when none is set. */
    public static String runId() {
        return TAG.isEmpty() ? "run" : TAG;
    }

    /** Name-suffix form of {@link #TAG} - empty when untagged. */
    public static String suffix() {
        return TAG.isEmpty() ? "" : "-" + TAG;
    }

    /**
     * Whether a scenario should produce its captures: only while capture is enabled and the
     * scenario name starts with one of the comma-separated prefixes in
     * {@code -Dhardhoof.capture.only}.
     */
    public static boolean wanted(String scenario) {
        if (!ScreenCapture.ENABLED) {
            return false;
        }
        // An empty or unset allow-list matches nothing, so no scenario captures by default.
        return wanted(scenario, System.getProperty("melnevex.capture.only", ""));
    }

    /** Comma-separated name-prefix match against the allow-list. */
    static boolean wanted(String scenario, String only) {
        // Blank entries are skipped, so stray commas do not turn into a match-everything prefix.
        for (String part : only.split(",")) {
            String prefix = part.trim();
            if (!prefix.isEmpty() && scenario.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static Path captures() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("captures");
    }

    /** A capture handed back to the scenario that asked for it - name, size, ARGB pixels. */
    public record Shot(String name, int width, int height, int[] argb) {
    }

    /**
     * Screenshots the main target to {@code captures/<file>.png}, then optionally hands the
     * pixels back for analysis.
     */
    public static void shoot(String tag, String file, @Nullable Consumer<Shot> then) {
        Minecraft mc = Minecraft.getInstance();
        Path path = captures().resolve(file + ".png");
        // The image arrives in a callback, so then runs later, not before shoot returns.
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            // Adopting the image in try-with-resources closes it even when writing or the consumer
            // fails.
            try (NativeImage img = image) {
                Files.createDirectories(path.getParent());
                img.writeToFile(path);
                if (then != null) {
                    int w = img.getWidth();
                    int h = img.getHeight();
                    // Pixels are row-major, matching the index ImageDiff uses.
                    int[] argb = new int[w * h];
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            argb[y * w + x] = img.getPixel(x, y);
                        }
                    }
                    then.accept(new Shot(file, w, h, argb));
                }
            } catch (Exception e) {
                LOGGER.error("{} could not save {}", tag, path, e);
            }
        });
    }

    /** A growable unboxed sample buffer - one long per event. */
    public static final class Samples {
        private long[] values = new long[4096];
        private int count;

        public void add(long value) {
            if (count == values.length) {
                // Doubling from 4096 keeps adds amortized constant time.
                values = Arrays.copyOf(values, count * 2);
            }
            values[count++] = value;
        }

        public void clear() {
            // Only the count resets; the array keeps its grown size and old values are
            // overwritten.
            count = 0;
        }

        public int count() {
            return count;
        }

        /** Percentile summary in the input's units: mean, p50, p95, p99, max. */
        public double[] stats() {
            return ScenarioKit.stats(values, count);
        }
    }

    /** Percentile summary of the first {@code n} samples: mean, p50, p95, p99, max. */
    public static double[] stats(long[] values, int n) {
        if (n <= 0) {
            // NaN summaries format as empty cells through fmt.
            return new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        }
        // Sorts a copy so callers' sample order is left alone.
        long[] sorted = Arrays.copyOf(values, n);
        Arrays.sort(sorted);
        double total = 0;
        for (long v : sorted) {
            total += v;
        }
        return new double[] {total / n, pct(sorted, 0.50), pct(sorted, 0.95), pct(sorted, 0.99), sorted[n - 1]};
    }

    private static double pct(long[] sorted, double q) {
        // Nearest-rank with floor, no interpolation: with 10 samples p95 picks index 8.
        return sorted[Math.min(sorted.length - 1, (int) Math.floor(q * (sorted.length - 1)))];
    }

    /** Formats a value with three decimals; empty when it is not finite. */
    public static String fmt(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.3f", value) : "";
    }

    /**
     * Appends rows to {@code captures/<name>.csv}, writing {@code header} first
     * when the file does not exist yet. A file with a different header is moved
     * to a timestamped sibling rather than having new rows land under old columns.
     */
    public static void appendCsv(String tag, String name, String header, List<String> rows) {
        Path file = captures().resolve(name + ".csv");
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                // The whole file is read just to get the header line.
                String first = Files.readAllLines(file).stream().findFirst().orElse("");
                if (!first.equals(header)) {
                    // The timestamp keeps repeated header changes from overwriting earlier moved
                    // files.
                    Path aside = file.resolveSibling(name + "-before-" + System.currentTimeMillis() + ".csv");
                    Files.move(file, aside);
                    LOGGER.info("{} {} has older columns; moved it to {}", tag, file.getFileName(), aside.getFileName());
                }
            }
            // Checked again because the file may have just been moved aside.
            if (!Files.exists(file)) {
                Files.writeString(file, header + "\n");
            }
            if (!rows.isEmpty()) {
                Files.writeString(file, String.join("\n", rows) + "\n", StandardOpenOption.APPEND);
            }
            LOGGER.info("{} wrote {} rows to {}", tag, rows.size(), file);
        } catch (IOException e) {
            LOGGER.error("{} could not write {}", tag, file, e);
        }
    }

    /**
     * Joins cells in the order of {@code header}'s columns, naming every column instead of
     * trusting positions. An unknown column name throws; a missing column stays empty.
     */
    public static String row(String header, Map<String, ?> cells) {
        // Header columns are split on bare commas, so column names cannot contain commas.
        List<String> columns = List.of(header.split(","));
        for (String key : cells.keySet()) {
            if (!columns.contains(key)) {
                throw new IllegalArgumentException("no column '" + key + "' in " + header);
            }
        }
        Object[] out = new Object[columns.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = cells.get(columns.get(i));
        }
        return row(out);
    }

    /** Joins positional cells, quoting those that contain commas or quotes. */
    public static String row(Object... cells) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            // Doubles go through fmt, so NaN and infinities become empty cells.
            String cell = cells[i] == null ? "" : cells[i] instanceof Double d ? fmt(d) : cells[i].toString();
            if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0) {
                // Embedded quotes are doubled inside the quoted cell, as CSV expects.
                cell = "\"" + cell.replace("\"", "\"\"") + "\"";
            }
            out.append(cell);
        }
        return out.toString();
    }

    /** Sets the player's view rotation directly and stops its movement. */
    public static void pose(Minecraft mc, float yaw, float pitch) {
        LocalPlayer p = mc.player;
        if (p == null) {
            return;
        }
        p.setYRot(yaw);
        p.setXRot(pitch);
        // Setting the previous-tick rotations too stops the view from interpolating from the old
        // angle in the next frame.
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /** Runs server commands for the loaded world with output suppressed. */
    public static void commands(MinecraftServer server, String... commands) {
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        for (String command : commands) {
            server.getCommands().performPrefixedCommand(source, command);
        }
    }

    /**
     * Benchmark settings: the given render distance, vsync off, a 260 fps cap,
     * throttling only when minimized, and the HUD hidden.
     */
    public static void prepareOptions(Minecraft mc, int renderDistance) {
        Options options = mc.options;
        options.renderDistance().set(renderDistance);
        options.enableVsync().set(false);
        options.framerateLimit().set(260);
        options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
        // The HUD only has a toggle, so it is flipped only when currently shown.
        if (!mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
    }

    /** Used heap bytes after requesting two full collections. */
    public static long heapAfterGc() {
        // Called twice so objects freed by the first collection are more likely gone; the JVM may
        // still ignore both requests.
        System.gc();
        System.gc();
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }
}

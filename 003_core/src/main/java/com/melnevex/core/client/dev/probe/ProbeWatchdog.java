package com.melnevex.core.client.dev.probe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Keeps the dev probes from hanging: a probe asks each tick whether its current step has run past
 * its time limit, and a step that has, or a probe that gives up, aborts the run. Every registered
 * abort handler then hears the reason, so half-done rows can still be written.
 */
public final class ProbeWatchdog {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Copy-on-write, so a handler added during an abort does not break the loop. Each abort walks
     * a snapshot of the list.
     */
    private static final List<Consumer<String>> HANDLERS = new CopyOnWriteArrayList<>();

    private ProbeWatchdog() {
    }

    /** Runs {@code handler} with the reason when a run aborts. */
    public static void onAbort(Consumer<String> handler) {
        HANDLERS.add(handler);
    }

    /** Aborts the run of {@code probe} for {@code reason}. */
    public static void abort(String probe, String reason) {
        String why = probe + ": " + reason;
        LOGGER.error("{} aborted: {}", probe, reason);
        for (Consumer<String> handler : HANDLERS) {
            // A failing handler is logged and the rest still run. Only runtime exceptions are
            // caught.
            try {
                handler.accept(why);
            } catch (RuntimeException e) {
                LOGGER.error("{} abort handler failed", probe, e);
            }
        }
    }

    /**
     * Whether the step {@code what} of {@code probe}, started at {@code startNanos}
     * ({@link System#nanoTime()}), has run longer than {@code limitMs}; if so the run is aborted.
     */
    public static boolean passed(String probe, String what, long startNanos, long limitMs) {
        // Integer division truncates. With a 500 ms limit, 500.9 ms has not passed and 501 ms has.
        // Every call past the limit aborts again.
        long ms = (System.nanoTime() - startNanos) / 1_000_000L;
        if (ms <= limitMs) return false;
        abort(probe, what + " took longer than " + limitMs + " ms");
        return true;
    }
}

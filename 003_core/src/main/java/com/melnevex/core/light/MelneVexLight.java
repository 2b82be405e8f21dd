package com.melnevex.core.light;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * Entry logic of the Hard Hoof Light engine.
 */
public final class MelneVexLight {
    /** {@code hhl} (default) enables Hard Hoof Light, {@code vanilla} or {@code off} disables it. */
    public static final String PROPERTY = "melnevex.light";

    /** The engine's worker count -- defaults to {@code max(1, processors - 2)}. */
    public static final String THREADS_PROPERTY = "melnevex.light.threads";

    /** {@code hhl} (default) uses the Hard Hoof scheduler; {@code vanilla} disables it. */
    public static final String SCHEDULER_PROPERTY = "melnevex.light.scheduler";

    private static volatile ForkJoinPool pool;

    private MelneVexLight() {
    }

    public static boolean enabled() {
        // Any value other than vanilla or off, case-insensitive and trimmed, leaves the engine on.
        final String mode = System.getProperty(PROPERTY, "hhl").trim();
        return !"vanilla".equalsIgnoreCase(mode) && !"off".equalsIgnoreCase(mode);
    }

    /** True when Hard Hoof Light is enabled *and* its scheduler is not switched off. */
    public static boolean schedulerEnabled() {
        final String mode = System.getProperty(SCHEDULER_PROPERTY, "hhl").trim();
        // The scheduler requires the engine too, so disabling the engine also disables the
        // scheduler.
        return enabled() && !"vanilla".equalsIgnoreCase(mode);
    }

    /** The wrap being built on this thread; valid only during {@link MelneVexServerLight#create}. */
    public static @Nullable LightWrap constructingWrap() {
        return MelneVexServerLight.CONSTRUCTING_WRAP.get();
    }

    /** The Hard Hoof engine of a light engine, or null for anything else. */
    public static @Nullable MelneVexLightEngine engineOf(@Nullable final LevelLightEngine engine) {
        // Non-holder engines return null, so callers can pass any light engine.
        return engine instanceof MelneVexLightHolder holder ? holder.melnevex$engine() : null;
    }

    /** The number of workers light may use, read from the threads property. */
    public static int threads() {
        final String configured = System.getProperty(THREADS_PROPERTY, "");
        if (!configured.isBlank()) {
            try {
                // Zero or negative counts become 1.
                return Math.max(1, Integer.parseInt(configured.trim()));
            } catch (final NumberFormatException ignored) {
                // A garbled value falls back to the default rather than taking the server down.
            }
        }
        // For example 8 processors gives 6 workers; 1 or 2 processors still give 1.
        return Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
    }

    /**
     * The worker pool shared by every light engine in the JVM, created lazily on first use.
     */
    public static ForkJoinPool pool() {
        // Double-checked locking; the volatile field makes the published pool fully visible to
        // other threads.
        ForkJoinPool current = pool;
        if (current == null) {
            synchronized (MelneVexLight.class) {
                current = pool;
                if (current == null) {
                    final AtomicInteger index = new AtomicInteger();
                    // At least 2 workers even when threads() returns 1.
                    current = new ForkJoinPool(
                            Math.max(2, threads()),
                            forkJoin -> {
                                final ForkJoinWorkerThread thread =
                                        ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(forkJoin);
                                thread.setName("Hard Hoof Light " + index.incrementAndGet());
                                // Daemon workers do not keep the JVM alive at shutdown.
                                thread.setDaemon(true);
                                return thread;
                            },
                            null,
                            false);
                    // Assigned last, after construction, so no thread sees an unfinished pool.
                    pool = current;
                }
            }
        }
        return current;
    }
}

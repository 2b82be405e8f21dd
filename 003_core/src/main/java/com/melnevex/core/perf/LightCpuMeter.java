/*
 * Counts light-engine batches per level and splits their wall and thread CPU time between a
 * generation bucket and an unloading bucket. Each level's Engine is created lazily in a concurrent
 * map. begin records the engine in a ThreadLocal, so the static swap and copy callbacks, which
 * take no level, can find the engine and charge its current bucket. A depth counter collapses
 * nested begin/end pairs, so only the outermost batch is timed. engines() sorts the engines by
 * level name, and writeCsv turns each one into a row under HEADER through Bench.writeCsv.
 */
package com.melnevex.core.perf;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dormant meter for per-level light engine worker time.
 *
 * <p>Every batch the worker runs is bracketed by {@link Engine#begin}/{@link Engine#end}, and the propagation
 * inside it by {@link Engine#propagating}/{@link Engine#propagated}; the pre, propagate and post stages are
 * derived from those timestamps. Batches go to the generation bucket until the first unload request, then to
 * the unloading bucket. Swaps and copies inside a batch are timed via the static callbacks.
 *
 * <p>Thread CPU time comes from {@code ThreadMXBean}, wall time from {@code nanoTime}. Counters are bumped after
 * the batch completes.
 */
public final class LightCpuMeter {

    /**
     * The 26 columns must stay in the same order as the arguments of Engine.csv's String.join. The
     * unloading bucket exports only its batches, cpu, wall, propagate, swap and map max.
     */
    public static final String HEADER = "level,batches,tasks,max_batch,init_requests,light_requests,unload_requests,"
            + "gen_batches,gen_tasks,gen_cpu_ms,gen_wall_ms,gen_pre_ms,gen_propagate_ms,gen_post_ms,gen_swap_ms,"
            + "gen_copy_ms,gen_swap_copies,gen_map_avg,gen_map_max,gen_notified_sections,"
            + "unload_batches,unload_cpu_ms,unload_wall_ms,unload_propagate_ms,unload_swap_ms,unload_map_max";

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    /**
     * When current-thread CPU time is unsupported, cpu() returns 0 at both ends of a batch, so
     * every cpu delta and cpu_ms column is 0.
     */
    private static final boolean CPU_TIME = THREADS.isCurrentThreadCpuTimeSupported();

    private static final Map<String, Engine> ENGINES = new ConcurrentHashMap<>();

    /** The engine whose batch this thread is inside; set by begin, read by the swap and copy callbacks. */
    private static final ThreadLocal<Engine> CURRENT = new ThreadLocal<>();

    private LightCpuMeter() {
    }

    /** The meter for a level, created on first use. */
    public static Engine engine(String level) {
        // computeIfAbsent makes concurrent first calls for one level share a single Engine.
        return ENGINES.computeIfAbsent(level, Engine::new);
    }

    public static List<Engine> engines() {
        List<Engine> all = new ArrayList<>(ENGINES.values());
        // Sorting by level gives the CSV a fixed row order whatever the map's iteration order is.
        all.sort((a, b) -> a.level.compareTo(b.level));
        return all;
    }

    public static Path writeCsv(Path file) {
        List<String> rows = new ArrayList<>();
        for (Engine engine : engines()) rows.add(engine.csv());
        return Bench.writeCsv(file, HEADER, rows);
    }

    private static long cpu() {
        return CPU_TIME ? THREADS.getCurrentThreadCpuTime() : 0;
    }

    public static void swapStart(int mapSize, boolean copies, int notified) {
        Engine engine = CURRENT.get();
        // Outside a batch CURRENT is unset, so swaps on a thread that never called begin, or after
        // its end, are not counted.
        if (engine != null) engine.swapStart(mapSize, copies, notified);
    }

    public static void copyStart() {
        Engine engine = CURRENT.get();
        if (engine != null) engine.copy0 = System.nanoTime();
    }

    public static void copyEnd() {
        Engine engine = CURRENT.get();
        // A copy0 of 0 means no copy start was recorded; resetting it afterwards keeps a repeated
        // copyEnd from adding the same interval twice.
        if (engine != null && engine.copy0 != 0) {
            engine.bucket.copy.addAndGet(System.nanoTime() - engine.copy0);
            engine.copy0 = 0;
        }
    }

    public static void swapEnd() {
        Engine engine = CURRENT.get();
        if (engine != null) engine.swapEnd();
    }

    /**
     * Time fields hold nanoseconds and the ms accessors divide by 1e6, so 2,500,000 ns of cpu
     * reads as 2.5.
     */
    public static final class Bucket {
        final AtomicLong batches = new AtomicLong();
        final AtomicLong tasks = new AtomicLong();
        final AtomicLong cpu = new AtomicLong();
        final AtomicLong wall = new AtomicLong();
        final AtomicLong pre = new AtomicLong();
        final AtomicLong propagate = new AtomicLong();
        final AtomicLong post = new AtomicLong();
        // Swap and copy accounting of the batches attributed to this bucket.
        final AtomicLong swap = new AtomicLong();
        final AtomicLong copy = new AtomicLong();
        final AtomicLong swapCopies = new AtomicLong();
        /**
         * mapSum is divided by swapCopies in csv to get the average map size, while mapMax keeps
         * the largest size through accumulateAndGet.
         */
        final AtomicLong mapSum = new AtomicLong();
        final AtomicLong mapMax = new AtomicLong();
        final AtomicLong notified = new AtomicLong();

        public long batches() {
            return batches.get();
        }

        public double cpuMs() {
            return cpu.get() / 1.0e6;
        }

        public double wallMs() {
            return wall.get() / 1.0e6;
        }

        public double propagateMs() {
            return propagate.get() / 1.0e6;
        }
    }

    public static final class Engine {
        final String level;
        final AtomicLong initRequests = new AtomicLong();
        final AtomicLong lightRequests = new AtomicLong();
        final AtomicLong unloadRequests = new AtomicLong();
        final AtomicLong maxBatch = new AtomicLong();
        final Bucket generation = new Bucket();
        final Bucket unloading = new Bucket();

        /**
         * Being volatile, a flag set by another thread is seen at the next begin; it is never
         * cleared, so every batch after the first unload request is charged to unloading.
         */
        private volatile boolean unloadSeen;
        private int depth;
        private int batch;
        private long wall0;
        private long cpu0;
        private long preEnd;
        private long propagateEnd;
        private long swap0;
        private long copy0;
        private Bucket bucket;

        Engine(String level) {
            this.level = level;
        }

        public String level() {
            return level;
        }

        public Bucket generation() {
            return generation;
        }

        public Bucket unloading() {
            return unloading;
        }

        public long lightRequests() {
            return lightRequests.get();
        }

        public void initializeRequested() {
            initRequests.incrementAndGet();
        }

        public void lightRequested() {
            lightRequests.incrementAndGet();
        }

        public void unloadRequested() {
            unloadRequests.incrementAndGet();
            unloadSeen = true;
        }

        public void begin(int tasks) {
            // Only the outermost begin records anything, so begin(5), begin(3), end, end counts
            // one batch of 5 tasks.
            if (depth++ > 0) return;
            bucket = unloadSeen ? unloading : generation;
            batch = tasks;
            CURRENT.set(this);
            cpu0 = cpu();
            wall0 = System.nanoTime();
            // Both stamps are cleared so that a batch which never reaches propagation cannot reuse
            // the previous batch's timestamps.
            propagateEnd = 0;
            preEnd = 0;
        }

        public void propagating() {
            // The depth check ignores stage marks from nested batches so they cannot overwrite the
            // outer batch's stamps.
            if (depth == 1) preEnd = System.nanoTime();
        }

        public void propagated() {
            if (depth == 1) propagateEnd = System.nanoTime();
        }

        public void end() {
            if (--depth > 0) return;
            long now = System.nanoTime();
            long cpuNow = cpu();
            // CURRENT is removed before counting so any callback after the outer end is ignored.
            CURRENT.remove();

            Bucket b = bucket;
            b.batches.incrementAndGet();
            b.tasks.addAndGet(batch);
            maxBatch.accumulateAndGet(batch, Math::max);
            b.wall.addAndGet(now - wall0);
            b.cpu.addAndGet(cpuNow - cpu0);
            // Stages are split only when both stamps were set: wall0=100, preEnd=130,
            // propagateEnd=190 and now=200 give pre 30, propagate 60 and post 10, which sum to the
            // wall time of 100. Batches without propagation still add wall and cpu.
            if (preEnd > 0 && propagateEnd > 0) {
                b.pre.addAndGet(preEnd - wall0);
                b.propagate.addAndGet(propagateEnd - preEnd);
                b.post.addAndGet(now - propagateEnd);
            }
        }

        void swapStart(int mapSize, boolean copies, int notified) {
            // This is reached only through the static swapStart when CURRENT is set, so bucket is
            // the one begin chose for the running batch.
            Bucket b = bucket;
            if (copies) {
                b.swapCopies.incrementAndGet();
                b.mapSum.addAndGet(mapSize);
                b.mapMax.accumulateAndGet(mapSize, Math::max);
            }
            b.notified.addAndGet(notified);
            swap0 = System.nanoTime();
        }

        void swapEnd() {
            // A swap0 of 0 means no swap start was recorded, so an unmatched swapEnd adds nothing.
            if (swap0 != 0) bucket.swap.addAndGet(System.nanoTime() - swap0);
            swap0 = 0;
        }

        String csv() {
            Bucket g = generation;
            Bucket u = unloading;
            // copies is the divisor for gen_map_avg and is guarded at 0: a mapSum of 900 over 3
            // copies gives 300.
            long copies = g.swapCopies.get();
            return String.join(",", level,
                    Long.toString(g.batches.get() + u.batches.get()),
                    Long.toString(g.tasks.get() + u.tasks.get()),
                    Long.toString(maxBatch.get()),
                    Long.toString(initRequests.get()),
                    Long.toString(lightRequests.get()),
                    Long.toString(unloadRequests.get()),
                    Long.toString(g.batches.get()),
                    Long.toString(g.tasks.get()),
                    ms(g.cpu), ms(g.wall), ms(g.pre), ms(g.propagate), ms(g.post), ms(g.swap), ms(g.copy),
                    Long.toString(copies),
                    Bench.num(copies == 0 ? 0 : (double) g.mapSum.get() / copies, 0),
                    Long.toString(g.mapMax.get()),
                    Long.toString(g.notified.get()),
                    Long.toString(u.batches.get()),
                    ms(u.cpu), ms(u.wall), ms(u.propagate), ms(u.swap),
                    Long.toString(u.mapMax.get()));
        }

        private static String ms(AtomicLong nanos) {
            // Durations are written as milliseconds with one decimal, and empty for NaN or
            // infinite values.
            return Bench.num(nanos.get() / 1.0e6, 1);
        }
    }
}

package com.melnevex.tech.computer.host;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/** Runs a tick's poolable hosts in parallel on a small pool of worker threads.
 *  Off by default; switched on with {@code -Dhardhoof.kernelPool=true}. */
public final class KernelPool {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A shared marker object. */
    public static final Object SHARED = new Object();

    /** Whether the registry may run hosts through the pool. */
    public static final boolean ENABLED = Boolean.getBoolean("melnevex.kernelPool");

    /** The fewest poolable hosts {@link KernelRegistry#tick} sends through the pool;
     *  fewer are turned one after another on the server thread. */
    static final int MIN_BATCH = 8;

    /** The worker pool, created on first use: two processors are left to the
     *  server, at most eight threads, at least one. */
    private static volatile ExecutorService workers;

    private KernelPool() {
    }

    /** The pool, created the first time it is wanted. */
    private static ExecutorService workers() {
        // Double-checked creation: the volatile field lets other threads see the finished pool
        // without taking the lock.
        ExecutorService w = workers;
        if (w != null) {
            return w;
        }
        synchronized (KernelPool.class) {
            if (workers == null) {
                // 12 processors give 8 threads, 4 give 2, and 2 or fewer give 1.
                int threads = Math.max(1, Math.min(8,
                        Runtime.getRuntime().availableProcessors() - 2));
                AtomicInteger n = new AtomicInteger();
                ThreadFactory factory = r -> {
                    Thread t = new Thread(r, "Hard Hoof kernel pool " + n.incrementAndGet());
                    // Daemon threads do not hold the JVM open at shutdown.
                    t.setDaemon(true);
                    return t;
                };
                workers = Executors.newFixedThreadPool(threads, factory);
            }
            return workers;
        }
    }

    /** One tick for a batch of poolable hosts: split into contiguous ranges, one per
     *  thread, each host turned through {@link KernelRegistry#turn}, and all of them
     *  awaited before returning. */
    static void run(List<Hosted> hosts, long now) {
        // This is the same formula as workers(), so there is at most one range per thread.
        int threads = Math.max(1, Math.min(8,
                Runtime.getRuntime().availableProcessors() - 2));
        // Ceiling division: 20 hosts on 6 threads give chunks of 4, which makes 5 ranges.
        int chunk = Math.max(1, (hosts.size() + threads - 1) / threads);
        List<Future<?>> done = new ArrayList<>();
        for (int from = 0; from < hosts.size(); from += chunk) {
            // The sublist is a view of hosts, so that list must stay unchanged until every future
            // below has been awaited.
            List<Hosted> part = hosts.subList(from, Math.min(hosts.size(), from + chunk));
            done.add(workers().submit(() -> {
                for (Hosted h : part) {
                    KernelRegistry.turn(h, now);
                }
            }));
        }
        // Every range is awaited before returning, so the caller's own turns start only after all
        // pooled turns have ended.
        for (Future<?> f : done) {
            try {
                f.get();
            } catch (Exception e) {
                // per-host failures are already caught inside turn, so this is a
                // fault of the batch itself
                LOGGER.error("A kernel pool batch failed", e);
            }
        }
    }
}

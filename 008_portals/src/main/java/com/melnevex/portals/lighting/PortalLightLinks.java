package com.melnevex.portals.lighting;

import com.melnevex.portals.portal.PortalFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Per-link portal light. Each link settles the light reaching its source mouths with
 * {@link PortalLightPropagation}, caches that settle until the source pocket changes,
 * and folds it against skylight into a contribution at the destination. The links are
 * merged into one table of light per destination dimension.
 *
 * <p>Chunk watchers may dirty a link from another thread, so the flag is volatile.
 */
final class PortalLightLinks {
    /** Ticks between skylight re-reads for links that need no settle. */
    static final int DAYLIGHT_INTERVAL = 5;

    /** Ticks after which a settled link counts as stale and may be settled again. */
    static final int STALE_TICKS = 200;

    /**
     * Gives each dimension's light caches, kept behind an interface so the links never reach into
     * a level directly.
     */
    interface World {
        /** The caches to settle against, or null while that dimension is not loaded. */
        PortalLightPropagation.Field field(ResourceKey<Level> dimension);
    }

    /** Dirties a link when the source world changes inside {@code bounds}. */
    interface Watcher {
        AutoCloseable watch(ResourceKey<Level> dimension,
                            PortalLightPropagation.Bounds bounds, Runnable changed);
    }

    /** The slice of a portal this needs. */
    record Spec(String key, ResourceKey<Level> sourceDimension, PortalFrame source,
                ResourceKey<Level> destinationDimension, PortalFrame destination) {
    }

    /** What one pass changed. */
    record Changes(boolean tableChanged, Map<ResourceKey<Level>, Map<Long, Integer>> table) {
    }

    /** How failures are reported. */
    interface Log {
        /**
         * Reported once per link, when its mouth geometry goes over the size limit.
         */
        void oversized(String message);

        void failed(RuntimeException failure);
    }

    private final Watcher watcher;
    private final Log log;
    private final Map<String, Link> links = new LinkedHashMap<>();
    /**
     * Replaced whole, never changed in place, so a reader holding the old table keeps a consistent
     * view.
     */
    private Map<ResourceKey<Level>, Map<Long, Integer>> table = Map.of();
    private long tick;

    PortalLightLinks(Watcher watcher, Log log) {
        this.watcher = watcher;
        this.log = log;
    }

    /** Settles performed. */
    private int solves;

    int solves() {
        return solves;
    }

    Map<ResourceKey<Level>, Map<Long, Integer>> table() {
        return table;
    }

    /** The source world changed here, so every link whose bounds touch this chunk is dirtied. */
    void chunkChanged(ResourceKey<Level> source, int chunkX, int chunkZ) {
        for (Link link : links.values()) {
            // Links that have not resolved bounds yet are skipped; they are still dirty from
            // creation or waiting for a settle.
            if (link.spec.sourceDimension().equals(source) && link.bounds != null
                    && touches(link.bounds, chunkX, chunkZ)) {
                link.dirty = true;
            }
        }
    }

    /**
     * Reconcile links to the list, settle what is dirty or waiting plus at most one stale
     * link, and say what moved.
     *
     * <p>A link whose source or destination field is null is not settled; it waits until
     * both are there. On every {@link #DAYLIGHT_INTERVAL}-th tick clean links re-read
     * skylight against their cached settle instead.
     */
    Changes tick(Collection<Spec> specs, World world) {
        tick++;
        // At most one stale link is settled in a tick, so a full refresh of n stale links takes
        // about n ticks.
        boolean readDaylight = tick % DAYLIGHT_INTERVAL == 0;
        boolean changed = sync(specs);

        Link stalest = null;
        for (Link link : links.values()) {
            PortalLightPropagation.Field source = world.field(link.spec.sourceDimension());
            PortalLightPropagation.Field destination = world.field(link.spec.destinationDimension());
            if (source == null || destination == null) {
                // Settle once both sides are loaded.
                link.waiting = true;
                continue;
            }
            // Waiting links settle as soon as both fields exist, even if nothing dirtied them.
            if (link.dirty || link.waiting) {
                changed |= solve(link, source);
            } else if (readDaylight && link.pairs != null) {
                changed |= relight(link, source);
            } else {
                // Links without pairs are never re-settled as stale; an oversized link therefore
                // stays dark.
                if (link.pairs == null || tick - link.solvedAt < STALE_TICKS) {
                    continue;
                }
                // The link settled longest ago goes first.
                if (stalest == null || link.solvedAt < stalest.solvedAt) {
                    stalest = link;
                }
            }
        }
        if (stalest != null) {
            changed |= solve(stalest, world.field(stalest.spec.sourceDimension()));
        }

        if (changed) {
            // Merging only on change keeps the same table instance when nothing moved.
            table = merge(links.values());
        }
        return new Changes(changed, table);
    }

    /** Drop every link. */
    void clear() {
        for (Link link : links.values()) {
            link.close();
        }
        links.clear();
        table = Map.of();
    }

    /** Add, drop and re-wire links to the list. New links start dirty. */
    private boolean sync(Collection<Spec> specs) {
        Map<String, Spec> wanted = new HashMap<>();
        for (Spec spec : specs) {
            wanted.put(spec.key(), spec);
        }
        boolean changed = false;

        // A link whose spec changed is rebuilt, keeping its old contribution until it re-settles.
        Map<String, Map<Long, Integer>> moved = new HashMap<>();
        Iterator<Link> iterator = links.values().iterator();
        while (iterator.hasNext()) {
            Link link = iterator.next();
            Spec spec = wanted.get(link.spec.key());
            // A spec that equals the old one keeps its link and its cached settle untouched.
            if (spec == null || !spec.equals(link.spec)) {
                link.close();
                iterator.remove();
                if (spec == null) {
                    // A dropped link only counts as a change if it had lit something.
                    changed |= !link.contribution.isEmpty();
                } else {
                    // The contribution carried over keeps the table steady until the rebuilt link
                    // settles, because its new link starts dirty.
                    moved.put(spec.key(), link.contribution);
                }
            }
        }

        for (Spec spec : specs) {
            Link link = links.get(spec.key());
            if (link == null) {
                link = new Link(spec);
                link.contribution = moved.getOrDefault(spec.key(), Map.of());
                links.put(spec.key(), link);
            }
        }
        return changed;
    }

    /**
     * Re-settle one pocket and recombine it. Resolves the mouths and their bounds first,
     * once: they depend only on the frames.
     */
    private boolean solve(Link link, PortalLightPropagation.Field source) {
        // Flags are cleared before the work, so a watcher firing during the settle dirties the
        // link again instead of being lost.
        link.dirty = false;
        link.waiting = false;
        link.solvedAt = tick;

        if (link.pairs == null && !link.oversized) {
            try {
                // 8192 caps the number of mouth pairs; geometry over that throws, and the link is
                // marked oversized.
                link.pairs = PortalLightGeometry.mouthPairs(link.spec.source(), link.spec.destination(), 8192);
            } catch (IllegalArgumentException oversized) {
                // Logged once; the link then stays dark.
                link.oversized = true;
                log.oversized(oversized.getMessage());
            }
            if (link.pairs != null && !link.pairs.isEmpty()) {
                // Bounds and watch are set only once, on first resolve, because the frames that
                // decide them never change for a link.
                link.bounds = PortalLightBridge.boundsFor(link.sourceMouths());
                link.watch = watcher.watch(link.spec.sourceDimension(), link.bounds,
                        () -> link.dirty = true);
            }
        }
        if (link.pairs == null) {
            boolean had = !link.contribution.isEmpty();
            link.contribution = Map.of();
            return had;
        }
        if (link.pairs.isEmpty()) {
            // No mouth pairs, so nothing to carry light through.
            boolean had = !link.contribution.isEmpty();
            link.contribution = Map.of();
            return had;
        }

        solves++;
        try {
            link.solved = PortalLightPropagation.solve(source, link.bounds);
        } catch (RuntimeException failure) {
            // Reported here so one failing link does not stop the others.
            log.failed(failure);
            // A failed settle keeps the previous contribution and counts as no change.
            return false;
        }
        link.daylight = daylight(link, source);
        return link.recombine();
    }

    /** Re-read skylight against the settle already done, and stamp again if it moved. */
    private static boolean relight(Link link, PortalLightPropagation.Field source) {
        int[] daylight = daylight(link, source);
        // An unchanged daylight array skips the recombine entirely.
        if (Arrays.equals(daylight, link.daylight)) {
            return false;
        }
        link.daylight = daylight;
        return link.recombine();
    }

    private static int[] daylight(Link link, PortalLightPropagation.Field source) {
        int[] daylight = new int[link.pairs.size()];
        for (int i = 0; i < daylight.length; i++) {
            daylight[i] = source.daylight(link.pairs.get(i).source());
        }
        return daylight;
    }

    /** Merge every link's contribution per destination dimension, brightest wins, into immutable maps. */
    private static Map<ResourceKey<Level>, Map<Long, Integer>> merge(Collection<Link> links) {
        Map<ResourceKey<Level>, Map<Long, Integer>> merged = new HashMap<>();
        for (Link link : links) {
            if (link.contribution.isEmpty()) {
                continue;
            }
            Map<Long, Integer> lights = merged.computeIfAbsent(link.spec.destinationDimension(),
                    key -> new HashMap<>());
            // Where links overlap at one position, the brightest value wins.
            link.contribution.forEach((pos, light) -> lights.merge(pos, light, Math::max));
        }
        Map<ResourceKey<Level>, Map<Long, Integer>> frozen = new HashMap<>();
        merged.forEach((dimension, lights) -> frozen.put(dimension, Map.copyOf(lights)));
        return Map.copyOf(frozen);
    }

    private static boolean touches(PortalLightPropagation.Bounds bounds, int chunkX, int chunkZ) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding toward
        // negative infinity, so -1 falls in chunk -1.
        return (bounds.minX() >> 4) <= chunkX && chunkX <= (bounds.maxX() >> 4)
                && (bounds.minZ() >> 4) <= chunkZ && chunkZ <= (bounds.maxZ() >> 4);
    }

    private static final class Link {
        final Spec spec;
        List<PortalLightGeometry.MouthPair> pairs;
        PortalLightPropagation.Bounds bounds;
        AutoCloseable watch;
        /** The cached settle over the source mouth bounds. */
        Map<Long, Integer> solved = Map.of();
        /** Skylight per pair, as last read. */
        int[] daylight = new int[0];
        Map<Long, Integer> contribution = Map.of();
        /**
         * Volatile because watchers write it from other threads; the other fields are only used on
         * the ticking thread.
         */
        volatile boolean dirty = true;
        /** Set while either side's field is null, so the link settles once both are there. */
        boolean waiting;
        boolean oversized;
        long solvedAt;

        Link(Spec spec) {
            this.spec = spec;
        }

        List<BlockPos> sourceMouths() {
            List<BlockPos> mouths = new ArrayList<>(pairs.size());
            for (PortalLightGeometry.MouthPair pair : pairs) {
                mouths.add(pair.source());
            }
            return mouths;
        }

        /** Stamp the table against whatever the cache holds, and say whether it changed. */
        boolean recombine() {
            // Daylight is indexed by pair, in the same order as pairs.
            Map<Long, Integer> next = PortalLightBridge.combine(pairs, solved, daylight);
            if (next.equals(contribution)) {
                return false;
            }
            contribution = next;
            return true;
        }

        void close() {
            // Closing twice is harmless, because the handle is cleared after the first close.
            if (watch != null) {
                try {
                    watch.close();
                } catch (Exception ignored) {
                    // Closing is best effort.
                }
                watch = null;
            }
        }
    }
}

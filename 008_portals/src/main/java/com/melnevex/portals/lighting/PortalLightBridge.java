/*
 * Carries block light between linked portals on each side, with server and client kept apart. On
 * every tick, queued chunk loads and unloads are drained into PortalLightLinks. Open endpoints
 * that link back to each other become link specs, and the links return a per-dimension table of
 * destination positions and light levels. push then hands each changed table to LightAccess as
 * external sources tagged with that side's owner token. While pushing or clearing, rechecking
 * holds the current thread, so LightWatch callbacks caused by this class's own writes do not mark
 * links as changed.
 */
package com.melnevex.portals.lighting;

import com.melnevex.core.light.LightAccess;
import com.melnevex.core.light.LightWatch;
import com.melnevex.core.light.SkyDarkness;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Pushes block light carried through linked portals into each side's levels
 * as external light sources owned by that side.
 */
public final class PortalLightBridge {
    /**
     * Margin in blocks that boundsFor first tries around the mouths; if the result is too large,
     * it falls back to a margin of 8.
     */
    static final int RADIUS = 14;
    static final int CELL_LIMIT = 8192;
    private static final long MAX_VOLUME = 110_592L; // 48 x 48 x 48 block-light region.

    /**
     * Each side gets its own links, table, pushed map and owner token, so clearing one side never
     * touches the other side's sources.
     */
    private static final SideState server = new SideState(false);
    private static final SideState client = new SideState(true);
    /**
     * Static and shared by both sides, so the oversized warning is logged only for the first
     * oversized report in the process.
     */
    private static volatile boolean warnedOversized;

    private PortalLightBridge() {
    }

    /** Installs wrap-aware chunk access and the chunk and server tick listeners. */
    public static void install() {
        PlanetLightWrap.install();
        NeoForge.EVENT_BUS.addListener(PortalLightBridge::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(PortalLightBridge::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(PortalLightBridge::onServerTick);
    }

    public static void onServerTick(ServerTickEvent.Pre event) {
        // computeIfAbsent creates the portal world data when it is missing, so a registry is
        // always available to read.
        PortalRegistry portals = event.getServer().getDataStorage()
                .computeIfAbsent(PortalWorldData.TYPE).portals();
        tick(server, portals.all(), event.getServer()::getLevel);
    }

    /** Ticks the client side with the given endpoints and level lookup. */
    public static void onClientTick(Collection<PortalEndpoint> endpoints, Levels levels) {
        tick(client, endpoints, levels);
    }

    /**
     * Drops links, the table and queued chunk events first. It then clears the owner's sources
     * from every level that last received a non-empty map. rechecking guards that clearing, so
     * watch callbacks it triggers are ignored.
     */
    public static void clear(boolean clientSide, Levels levels) {
        SideState side = clientSide ? client : server;
        side.links.clear();
        side.emission = Map.of();
        side.chunkEvents.clear();
        side.rechecking = Thread.currentThread();
        try {
            side.pushed.forEach((level, lights) -> {
                if (!lights.isEmpty()) LightAccess.of(level).clearExternalSources(side.owner);
            });
        } finally {
            side.rechecking = null;
        }
        // Emptied only after the forEach, because the WeakHashMap cannot be changed while it is
        // being iterated.
        side.pushed.clear();
    }

    /**
     * Solves light around the source mouths and carries, for each destination,
     * the brightest of the solved and daylight levels at its source mouth.
     */
    static Map<Long, Integer> transmit(PortalFrame source, PortalFrame destination,
                                       PortalLightPropagation.Field field, int apertureSize) {
        // Only source mouths set the solve bounds and the daylight samples. Destination positions
        // serve only as keys in the result. No mouth pairs means an empty map.
        List<PortalLightGeometry.MouthPair> pairs = PortalLightGeometry.mouthPairs(source, destination, apertureSize);
        if (pairs.isEmpty()) return Map.of();
        List<BlockPos> mouths = new ArrayList<>(pairs.size());
        for (PortalLightGeometry.MouthPair pair : pairs) mouths.add(pair.source());
        PortalLightPropagation.Bounds bounds = boundsFor(mouths);
        Map<Long, Integer> solved = PortalLightPropagation.solve(field, bounds);
        int[] daylight = new int[pairs.size()];
        // daylight[i] belongs to pairs.get(i); combine relies on this index alignment.
        for (int i = 0; i < daylight.length; i++) daylight[i] = field.daylight(pairs.get(i).source());
        return combine(pairs, solved, daylight);
    }

    /**
     * For each pair, takes the larger of the solved light at its source mouth (0 if unsolved) and
     * its daylight, and drops zeros. When several sources map to one destination, merge keeps the
     * brightest: 7 and 12 give 12.
     */
    static Map<Long, Integer> combine(List<PortalLightGeometry.MouthPair> pairs, Map<Long, Integer> solved,
                                      int[] daylight) {
        Map<Long, Integer> injected = new HashMap<>();
        for (int i = 0; i < pairs.size(); i++) {
            PortalLightGeometry.MouthPair pair = pairs.get(i);
            int light = Math.max(solved.getOrDefault(pair.source().asLong(), 0), daylight[i]);
            if (light > 0) injected.merge(pair.destination().asLong(), light, Math::max);
        }
        // The result is immutable.
        return Map.copyOf(injected);
    }

    /** Returns the server portal emission additions keyed by dimension and block. */
    static Map<ResourceKey<Level>, Map<Long, Integer>> serverTable() {
        // emission is reassigned, never mutated here, and it is volatile, so a caller reads whole
        // tables as last assigned.
        return server.emission;
    }

    /** Compact link-state summary for diagnostics. */
    static String serverLinks() {
        return server.links.table().size() + " dimensions, " + server.links.solves() + " solves";
    }

    /**
     * Only queues the chunk. The links learn of it when the next tick drains the queue. Level
     * accessors that are not a Level are ignored.
     */
    private static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof Level level) {
            SideState side = level.isClientSide() ? client : server;
            side.chunkEvents.add(new ChunkChange(level.dimension(), event.getChunk().getPos().x(),
                    event.getChunk().getPos().z(), true));
        }
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            SideState side = level.isClientSide() ? client : server;
            side.chunkEvents.add(new ChunkChange(level.dimension(), event.getChunk().getPos().x(),
                    event.getChunk().getPos().z(), false));
        }
    }

    private static void tick(SideState side, Collection<PortalEndpoint> endpoints, Levels levels) {
        ChunkChange change;
        // Drained before links.tick so that solving in this tick already sees chunk loads and
        // unloads.
        while ((change = side.chunkEvents.poll()) != null) {
            side.links.chunkChanged(change.dimension(), change.chunkX(), change.chunkZ());
        }
        PortalLightLinks.Changes changes = side.links.tick(specs(endpoints), dimension -> {
            // The field factory yields null when there is no lookup or the dimension's level is
            // absent.
            Level level = levels == null ? null : levels.get(dimension);
            return level == null ? null : worldField(level);
        });
        // The table is replaced only when the links report a change. push relies on this to skip
        // unchanged dimensions by reference.
        if (changes.tableChanged()) side.emission = changes.table();
        push(side, levels);
    }

    private static void push(SideState side, Levels levels) {
        // Without a level lookup nothing is written, and the pushed state stays as it was.
        if (levels == null) return;
        side.rechecking = Thread.currentThread();
        try {
            for (Map.Entry<ResourceKey<Level>, Map<Long, Integer>> entry : side.emission.entrySet()) {
                Level level = levels.get(entry.getKey());
                // Identity comparison: a level is rewritten only when a new map object has arrived
                // for its dimension, even if its contents are equal.
                if (level == null || side.pushed.get(level) == entry.getValue()) continue;
                LightAccess.of(level).setExternalSources(side.owner, levels(entry.getValue()));
                side.pushed.put(level, entry.getValue());
            }
            // Second pass: any level whose dimension left the table has its sources cleared and is
            // forgotten. The clear is skipped when its last pushed map was empty.
            Iterator<Map.Entry<Level, Map<Long, Integer>>> iterator = side.pushed.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Level, Map<Long, Integer>> entry = iterator.next();
                if (!side.emission.containsKey(entry.getKey().dimension())) {
                    if (!entry.getValue().isEmpty()) LightAccess.of(entry.getKey()).clearExternalSources(side.owner);
                    iterator.remove();
                }
            }
        } finally {
            side.rechecking = null;
        }
    }

    /**
     * Packed block positions map to light levels narrowed to a byte, for example 15 to 15.
     */
    private static Long2ByteOpenHashMap levels(Map<Long, Integer> lights) {
        Long2ByteOpenHashMap out = new Long2ByteOpenHashMap(lights.size());
        lights.forEach((pos, light) -> out.put((long) pos, (byte) light.intValue()));
        return out;
    }

    private static List<PortalLightLinks.Spec> specs(Collection<PortalEndpoint> endpoints) {
        // Keyed by id, so with duplicate ids the last endpoint wins.
        Map<Identifier, PortalEndpoint> byId = new HashMap<>();
        if (endpoints != null) {
            for (PortalEndpoint endpoint : endpoints) {
                if (endpoint != null) byId.put(endpoint.id(), endpoint);
            }
        }
        List<PortalLightLinks.Spec> specs = new ArrayList<>();
        for (PortalEndpoint source : byId.values()) {
            if (!source.open() || source.link().isEmpty()) continue;
            PortalEndpoint destination = byId.get(source.link().get());
            // Only open endpoints that link back to each other carry light.
            if (destination == null || !destination.open() || destination.link().isEmpty()
                    || !destination.link().get().equals(source.id())) continue;
            // A mutual pair yields two specs, A->B and B->A, so light crosses in both directions
            // under distinct keys.
            specs.add(new PortalLightLinks.Spec(source.id() + "->" + destination.id(),
                    source.dimension(), source.frame(), destination.dimension(), destination.frame()));
        }
        return specs;
    }

    /**
     * Spans are inclusive and computed in long so the product cannot overflow int. For example, 60
     * x 40 x 50 = 120,000 exceeds MAX_VOLUME, so the mouths get the margin of 8 instead.
     */
    static PortalLightPropagation.Bounds boundsFor(List<BlockPos> mouths) {
        PortalLightPropagation.Bounds full = PortalLightPropagation.Bounds.around(mouths, RADIUS);
        long spanX = (long) full.maxX() - full.minX() + 1L;
        long spanY = (long) full.maxY() - full.minY() + 1L;
        long spanZ = (long) full.maxZ() - full.minZ() + 1L;
        if (spanX * spanY * spanZ > MAX_VOLUME) {
            return PortalLightPropagation.Bounds.around(mouths, 8);
        }
        return full;
    }

    private static PortalLightPropagation.Field worldField(Level level) {
        // A live view: every call reads the level's current block states rather than a snapshot.
        return new PortalLightPropagation.Field() {
            @Override
            public boolean available(BlockPos pos) {
                // Positions outside build height or in unloaded chunks are unavailable, and
                // daylight reports 0 for them.
                return !level.isOutsideBuildHeight(pos) && level.hasChunkAt(pos);
            }

            @Override
            public int emission(BlockPos pos) {
                BlockState state = level.getBlockState(pos);
                return state.getLightEmission(level, pos);
            }

            @Override
            public int opacity(BlockPos pos) {
                return level.getBlockState(pos).getLightDampening();
            }

            @Override
            public boolean occludes(BlockPos from, BlockPos to, Direction direction) {
                BlockState fromState = level.getBlockState(from);
                BlockState toState = level.getBlockState(to);
                // Compares the facing sides: from's shape toward direction against to's shape
                // toward the opposite direction.
                return Shapes.faceShapeOccludes(
                        LightEngine.getOcclusionShape(fromState, direction),
                        LightEngine.getOcclusionShape(toState, direction.getOpposite()));
            }

            @Override
            public int daylight(BlockPos pos) {
                return available(pos) ? SkyDarkness.daylight(level, pos) : 0;
            }
        };
    }

    /** Side-specific level lookup by dimension. */
    @FunctionalInterface
    public interface Levels {
        Level get(ResourceKey<Level> dimension);
    }

    private record ChunkChange(ResourceKey<Level> dimension, int chunkX, int chunkZ, boolean loaded) {
    }

    private static final class SideState {
        private volatile Map<ResourceKey<Level>, Map<Long, Integer>> emission = Map.of();
        /**
         * Identity token passed to LightAccess, so set and clear affect only this side's sources.
         */
        private final Object owner = new Object();
        /**
         * Weak keys let unloaded levels be collected. Values are the exact map objects last
         * pushed, used for the identity check in push.
         */
        private final Map<Level, Map<Long, Integer>> pushed = new WeakHashMap<>();
        private final ConcurrentLinkedQueue<ChunkChange> chunkEvents = new ConcurrentLinkedQueue<>();
        private final PortalLightLinks links;
        /**
         * Thread currently inside push or clear. Watch callbacks on that thread are ignored.
         */
        private volatile Thread rechecking;

        private SideState(boolean clientSide) {
            // Each watched box reports any change as a call to changed, unless it fires on the
            // thread stored in rechecking.
            links = new PortalLightLinks((dimension, box, changed) -> LightWatch.watch(
                    new LightWatch.Scope(clientSide, dimension),
                    new LightWatch.Box(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()),
                    (x, y, z) -> { if (Thread.currentThread() != rechecking) changed.run(); }),
                    new PortalLightLinks.Log() {
                        @Override public void oversized(String message) {
                            if (!warnedOversized) {
                                warnedOversized = true;
                                MelneVexPortals.LOGGER.warn("Portal aperture is too large to carry block light: {}", message);
                            }
                        }

                        // Unlike oversized, every failure is logged with its stack trace.
                        @Override public void failed(RuntimeException failure) {
                            MelneVexPortals.LOGGER.error("Portal light crossing failed", failure);
                        }
                    });
        }
    }
}

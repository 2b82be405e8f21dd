/*
 * Adds light that crosses between two linked portal ends. Server and client each keep their own
 * SideState. Block-change and chunk-load events mark a side dirty. Ticks throttle refreshes with a
 * cooldown. Each refresh rebuilds one Contribution per active directed pair through transmit,
 * merges them into a per-dimension emission table that emissionAt reads, then asks the light
 * engine to recheck positions whose value changed. The new table is stored before the recheck
 * runs, and the recheck compares it with the table it replaced.
 */
package com.melnevex.portals.lighting;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns portal light crossing for one side.
 *
 * <p>An endpoint pair carries light only while both ends are open and linked to each other. Light
 * at the source mouths is solved in the source level and injected as extra emission at the
 * matching destination positions, without baking a portal's lifetime into the world light field.</p>
 */
public final class PortalLightBridge {
    /**
     * Margin in blocks around the source mouths that bounds the light solve; boundsFor shrinks it
     * to 8 when the box gets too large.
     */
    static final int RADIUS = 14;

    /**
     * Passed to transmit as the limit; refresh treats an IllegalArgumentException from transmit as
     * an oversized aperture.
     */
    private static final int CELL_LIMIT = 8192;
    /**
     * With no dirty flag, tick counts the cooldown 4, 3, 2, 1 down to 0 and refreshes on the fifth
     * tick, so an idle side refreshes once every five ticks.
     */
    private static final int REFRESH_INTERVAL = 4;
    /**
     * 48 × 48 × 48 = 110,592 cells, the largest solve box boundsFor accepts before it falls back
     * to the smaller radius.
     */
    private static final long MAX_VOLUME = 48L * 48L * 48L;
    /**
     * Separate states keep client and server tables apart when both run in one process; emissionAt
     * picks the state by level.isClientSide().
     */
    private static final SideState server = new SideState();
    private static final SideState client = new SideState();
    /**
     * Shared by both sides, so the oversized warning is logged at most once per process.
     */
    private static boolean warnedOversized;

    private PortalLightBridge() {}

    /** Installs world-change and server-tick invalidation for both physical sides. */
    public static void install() {
        NeoForge.EVENT_BUS.addListener(PortalLightBridge::onNeighbor);
        NeoForge.EVENT_BUS.addListener(PortalLightBridge::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(PortalLightBridge::onServerTick);
    }

    /** Reads the authoritative endpoints directly from the actual current server state. */
    public static void onServerTick(ServerTickEvent.Pre event) {
        // computeIfAbsent creates the world data if it does not exist yet, so the server always
        // has a registry to read.
        PortalWorldData data = event.getServer().getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        PortalRegistry portals = data.portals();
        // The server's getLevel method reference acts as the Levels lookup.
        tick(server, portals.all(), event.getServer()::getLevel);
    }

    /** Refreshes the client side from the given endpoints. */
    public static void onClientTick(Collection<PortalEndpoint> endpoints, Levels levels) {
        tick(client, endpoints, levels);
    }

    /** Drops all portal light on this side and rechecks every affected block. */
    public static void clear(boolean clientSide, Levels levels) {
        SideState side = clientSide ? client : server;
        // Setting dirty before an empty refresh makes every previous pair drop, and the forced
        // recheck relights all of its old positions.
        side.dirty = true;
        refresh(side, List.of(), levels, true);
        side.dirty = false;
        side.recheckAll = false;
        // With cooldown at 0, the very next tick rebuilds from live endpoints.
        side.cooldown = 0;
    }

    /** Returns the extra light emission contributed by this side for one position. */
    public static int emissionAt(Level level, long packedPos) {
        if (level == null) return 0;
        // The table is replaced whole on refresh and never changed in place, so one read of the
        // volatile field gives a consistent snapshot.
        Map<ResourceKey<Level>, Map<Long, Integer>> table = (level.isClientSide() ? client : server).emission;
        Map<Long, Integer> lights = table.get(level.dimension());
        if (lights == null) return 0;
        Integer light = lights.get(packedPos);
        return light == null ? 0 : light;
    }

    /** Computes the light injected at the destination mouths from light at the source mouths. */
    static Map<Long, Integer> transmit(PortalFrame source, PortalFrame destination,
            PortalLightPropagation.Field field, int limit) {
        // Each pair maps a source mouth to a destination position. The light solve covers only the
        // source mouths, and its result at each mouth is sent to the paired destination.
        List<PortalLightGeometry.MouthPair> pairs = PortalLightGeometry.mouthPairs(
                source, destination, limit);
        if (pairs.isEmpty()) return Map.of();
        List<BlockPos> mouths = new ArrayList<>(pairs.size());
        for (PortalLightGeometry.MouthPair pair : pairs) mouths.add(pair.source());
        Map<Long, Integer> solved = PortalLightPropagation.solve(field, boundsFor(mouths));
        Map<Long, Integer> injected = new HashMap<>();
        for (PortalLightGeometry.MouthPair pair : pairs) {
            // Sky light at the source mouth crosses as well as block light.
            int out = Math.max(solved.getOrDefault(pair.source().asLong(), 0),
                    field.daylight(pair.source()));
            // Several source mouths can land on one destination; the brightest wins. For example,
            // values of 7 and 10 inject 10. For a single mouth, solved 9 and daylight 12 give 12.
            if (out > 0) injected.merge(pair.destination().asLong(), out, Math::max);
        }
        return Map.copyOf(injected);
    }

    /**
     * Any neighbour update in any level marks the side dirty without checking whether it is near a
     * portal; the cooldown still limits how often refreshes run.
     */
    private static void onNeighbor(BlockEvent.NeighborNotifyEvent event) {
        if (event.getLevel() instanceof Level level) {
            (level.isClientSide() ? client : server).dirty = true;
        }
    }

    private static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof Level level) {
            SideState side = level.isClientSide() ? client : server;
            // Marked dirty so the next tick refreshes at once, skipping the cooldown.
            side.dirty = true;
            side.recheckAll = true; // The world part may have appeared before the portal changed.
        }
    }

    private static void tick(SideState side, Collection<PortalEndpoint> endpoints, Levels levels) {
        // A clean side only counts down. A dirty side refreshes right away, even mid-cooldown.
        if (!side.dirty && side.cooldown > 0) {
            side.cooldown--;
            return;
        }
        // Read before clearing, because refresh needs the value that was pending when this tick
        // started.
        boolean recheckAll = side.recheckAll;
        side.dirty = false;
        side.recheckAll = false;
        side.cooldown = REFRESH_INTERVAL;
        refresh(side, endpoints, levels, recheckAll);
    }

    private static void refresh(SideState side, Collection<PortalEndpoint> endpoints, Levels levels,
            boolean recheckAll) {
        // The previous contributions are reused when a pair cannot be recomputed this time, so its
        // light stays rather than flickering off.
        Map<String, Contribution> previousLinks = side.links;
        Map<String, Contribution> nextLinks = new HashMap<>();
        Map<Identifier, PortalEndpoint> byId = new HashMap<>();
        if (endpoints != null) {
            for (PortalEndpoint endpoint : endpoints) {
                // Endpoints with a duplicate id replace earlier ones, so each id has at most one
                // endpoint.
                if (endpoint != null) byId.put(endpoint.id(), endpoint);
            }
        }
        for (PortalEndpoint source : byId.values()) {
            if (!source.open() || source.link().isEmpty()) continue;
            PortalEndpoint destination = byId.get(source.link().get());
            // Every active pair contributes once from each side, so one-way states are inert.
            if (destination == null || !destination.open() || destination.link().isEmpty()
                    || !destination.link().get().equals(source.id())) continue;
            // Directed key: a linked pair A and B yields both A->B and B->A, each lighting its own
            // destination.
            String key = source.id() + "->" + destination.id();
            Contribution kept = previousLinks.get(key);
            Level sourceLevel = levels == null ? null : levels.get(source.dimension());
            Level destinationLevel = levels == null ? null : levels.get(destination.dimension());
            // With either level unloaded, nothing can be sampled, so the old contribution is
            // carried over unchanged.
            if (sourceLevel == null || destinationLevel == null) {
                if (kept != null) nextLinks.put(key, kept);
                continue;
            }
            try {
                Map<Long, Integer> injected = transmit(
                        source.frame(), destination.frame(), worldField(sourceLevel), CELL_LIMIT);
                // A pair that carries no light gets no entry, which also removes whatever it
                // injected before.
                if (!injected.isEmpty()) {
                    nextLinks.put(key, new Contribution(destination.dimension(), injected));
                }
            } catch (IllegalArgumentException oversized) {
                if (!warnedOversized) {
                    warnedOversized = true;
                    MelneVexPortals.LOGGER.warn(
                            "Portal aperture is too large to carry block light: {}",
                            oversized.getMessage());
                }
                if (kept != null) nextLinks.put(key, kept);
            } catch (RuntimeException failure) {
                // A block can throw while sampled; keep the previous contribution for this one pair.
                MelneVexPortals.LOGGER.error("Portal light crossing failed", failure);
                if (kept != null) nextLinks.put(key, kept);
            }
        }
        Map<ResourceKey<Level>, Map<Long, Integer>> previous = side.emission;
        // Per-pair maps are merged by dimension before publishing, so emissionAt needs one lookup
        // per level.
        Map<ResourceKey<Level>, Map<Long, Integer>> next = merge(nextLinks.values());
        side.links = nextLinks;
        side.emission = next;
        recheck(previous, next, levels, recheckAll);
    }

    private static Map<ResourceKey<Level>, Map<Long, Integer>> merge(
            Collection<Contribution> contributions) {
        Map<ResourceKey<Level>, Map<Long, Integer>> merged = new HashMap<>();
        for (Contribution contribution : contributions) {
            Map<Long, Integer> lights = merged.computeIfAbsent(
                    contribution.dimension, key -> new HashMap<>());
            // Where several pairs light the same position, the maximum is kept, not the sum.
            contribution.lights.forEach((pos, light) -> lights.merge(pos, light, Math::max));
        }
        Map<ResourceKey<Level>, Map<Long, Integer>> frozen = new HashMap<>();
        // The inner maps and the outer map are made immutable, so readers of the published table
        // cannot change it.
        merged.forEach((dimension, lights) -> frozen.put(dimension, Map.copyOf(lights)));
        return Map.copyOf(frozen);
    }

    private static void recheck(Map<ResourceKey<Level>, Map<Long, Integer>> previous,
            Map<ResourceKey<Level>, Map<Long, Integer>> next, Levels levels, boolean recheckAll) {
        if (levels == null) return;
        // The union of old and new dimensions makes sure dimensions that lost all their portal
        // light are still rechecked.
        Set<ResourceKey<Level>> dimensions = new HashSet<>();
        dimensions.addAll(previous.keySet());
        dimensions.addAll(next.keySet());
        for (ResourceKey<Level> dimension : dimensions) {
            Level level = levels.get(dimension);
            // An unloaded dimension is skipped; its changed positions get no recheck this time.
            if (level == null) continue;
            Map<Long, Integer> before = previous.getOrDefault(dimension, Map.of());
            Map<Long, Integer> after = next.getOrDefault(dimension, Map.of());
            Set<Long> positions = new HashSet<>();
            positions.addAll(before.keySet());
            positions.addAll(after.keySet());
            positions.forEach(packed -> {
                int oldLight = before.getOrDefault(packed, 0);
                // A position that was removed reads as 0 here. For example, old 12 and new 0
                // differ, so the block is rechecked and its light fades.
                int newLight = after.getOrDefault(packed, 0);
                // Avoid enqueueing every portal each idle refresh. A loaded-chunk recheck is a
                // one-time repair for a world part that was missing when the portal sampled it.
                if (recheckAll || oldLight != newLight) {
                    level.getLightEngine().checkBlock(BlockPos.of(packed));
                }
            });
        }
    }

    private static PortalLightPropagation.Bounds boundsFor(List<BlockPos> mouths) {
        PortalLightPropagation.Bounds full = PortalLightPropagation.Bounds.around(mouths, RADIUS);
        // The long casts keep the width × height × depth product from overflowing int.
        long width = (long) full.maxX() - full.minX() + 1L;
        long height = (long) full.maxY() - full.minY() + 1L;
        long depth = (long) full.maxZ() - full.minZ() + 1L;
        if (width * height * depth > MAX_VOLUME) {
            return PortalLightPropagation.Bounds.around(mouths, 8);
        }
        return full;
    }

    private static PortalLightPropagation.Field worldField(Level level) {
        // Reads the live level's blocks for the light solve.
        return new PortalLightPropagation.Field() {
            @Override public boolean available(BlockPos pos) {
                // A position is unavailable above or below the build limits or in an unloaded
                // chunk, so the solve does not read blocks there.
                return !level.isOutsideBuildHeight(pos) && level.hasChunkAt(pos);
            }
            @Override public int emission(BlockPos pos) {
                BlockState state = level.getBlockState(pos);
                return state.getLightEmission(level, pos);
            }
            @Override public int opacity(BlockPos pos) {
                return level.getBlockState(pos).getLightDampening();
            }
            @Override public boolean occludes(BlockPos from, BlockPos to, Direction direction) {
                // Match the vanilla occlusion shape test the real light engine uses.
                BlockState fromState = level.getBlockState(from);
                BlockState toState = level.getBlockState(to);
                return Shapes.faceShapeOccludes(
                        LightEngine.getOcclusionShape(fromState, direction),
                        LightEngine.getOcclusionShape(toState, direction.getOpposite()));
            }
            @Override public int daylight(BlockPos pos) {
                // Unavailable positions give no sky light, so the level is not queried for
                // unloaded chunks.
                return available(pos) ? level.getEffectiveSkyBrightness(pos) : 0;
            }
        };
    }

    /** Resolves a dimension without requiring an exposed server object on the client. */
    @FunctionalInterface public interface Levels {
        /** Returns a loaded level, or {@code null} when the dimension is unavailable. */
        Level get(ResourceKey<Level> dimension);
    }

    /**
     * The light one directed pair injects, keyed by packed destination position and stored in the
     * destination's dimension.
     */
    private record Contribution(ResourceKey<Level> dimension, Map<Long, Integer> lights) {}

    private static final class SideState {
        private volatile Map<ResourceKey<Level>, Map<Long, Integer>> emission = Map.of();
        private Map<String, Contribution> links = Map.of();
        /**
         * Both flags start true, so the first tick on each side refreshes at once and rechecks
         * every position.
         */
        private boolean dirty = true, recheckAll = true;
        private int cooldown;
    }
}

package com.melnevex.portals.portal.plane;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * An immutable snapshot of the linked doorways, indexed per dimension so that
 * "which doorway is at this cell" is answered from a cell grid.
 */
public final class PlaneIndex {

    /** Margin around every frame's bounding box. */
    private static final double REACH = 2.0;

    /**
     * The largest box volume listed cell by cell; larger doorways are tested
     * against their frame on each query.
     */
    static final long MAX_LISTED_CELLS = 65_536L;

    /** One doorway, as a value: the frame, who it goes TO, and how a body crosses. */
    public record Doorway(
            net.minecraft.resources.Identifier id,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            PortalFrame frame,
            net.minecraft.resources.Identifier partnerId,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> partnerDimension,
            PortalFrame partnerFrame,
            PortalTransform transform,
            PlaneTurn turn) {}

    /** Each dimension's doorways. */
    private final Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Side> sides;

    /** Doorways by id. */
    private final Map<net.minecraft.resources.Identifier, Doorway> byId;

    /** The empty index -- returned instead of allocating a husk. */
    public static final PlaneIndex EMPTY = new PlaneIndex(Map.of(), Map.of());

    /** One dimension's doors: where they stand, and which doorway holds each cell. */
    private record Side(
            Box bounds,
            Long2ObjectOpenHashMap<Doorway> cells,
            List<Large> large,
            List<Doorway> doorways) {

        /**
         * The doorway whose aperture holds this cell, if any. The cell grid
         * answers first; an oversized window is tested against its frame.
         */
        @Nullable Doorway at(int x, int y, int z) {
            // The bounds check rejects most cells with no hash lookup.
            if (!bounds.contains(x, y, z, 0)) return null;
            // Listed cells answer first, so a listed doorway takes precedence over an overlapping
            // large one.
            Doorway hit = cells.get(BlockPos.asLong(x, y, z));
            if (hit != null) return hit;
            for (Large l : large) {
                if (l.box.contains(x, y, z, 0)
                        && PlaneGeometry.apertureCell(l.doorway.frame(), x, y, z)) {
                    return l.doorway;
                }
            }
            return null;
        }
    }

    /** A window too large to list, tested against its frame on each query. */
    private record Large(Doorway doorway, Box box) {}

    /** Integer bounds generous enough to absorb tilt, with {@link #REACH} to spare. */
    private record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        static Box around(PortalFrame frame) {
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
            for (Vec3d c : frame.corners()) {
                minX = Math.min(minX, c.x()); minY = Math.min(minY, c.y()); minZ = Math.min(minZ, c.z());
                maxX = Math.max(maxX, c.x()); maxY = Math.max(maxY, c.y()); maxZ = Math.max(maxZ, c.z());
            }
            // Floor and ceil combined with REACH keep the box covering every cell the tilted frame
            // touches, plus a margin.
            return new Box((int) Math.floor(minX - REACH), (int) Math.floor(minY - REACH), (int) Math.floor(minZ - REACH),
                           (int) Math.ceil(maxX + REACH), (int) Math.ceil(maxY + REACH), (int) Math.ceil(maxZ + REACH));
        }

        long volume() {
            // The long cast comes before multiplying, so a huge box cannot overflow int when
            // compared with MAX_LISTED_CELLS.
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }

        boolean contains(int x, int y, int z, int expand) {
            return x >= minX - expand && x <= maxX + expand
                && y >= minY - expand && y <= maxY + expand
                && z >= minZ - expand && z <= maxZ + expand;
        }

        Box union(@Nullable Box o) {
            if (o == null) return this;
            return new Box(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                           Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
        }
    }

    private PlaneIndex(Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Side> sides,
                       Map<net.minecraft.resources.Identifier, Doorway> byId) {
        this.sides = sides;
        this.byId = byId;
    }

    // ---- building -------------------------------------------------------

    /** Pair the open, mutually linked doors and index them per dimension. */
    public static PlaneIndex of(Collection<PortalEndpoint> all) {
        // A null or empty collection returns the shared instance, so no husk is allocated.
        if (all == null || all.isEmpty()) return EMPTY;

        Map<net.minecraft.resources.Identifier, PortalEndpoint> byId = new HashMap<>();
        for (PortalEndpoint g : all) {
            // If two endpoints share an id, the later one in the collection wins.
            if (g != null) byId.put(g.id(), g);
        }

        Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Builder> builders = new HashMap<>();
        Map<net.minecraft.resources.Identifier, Doorway> doorways = new HashMap<>();

        for (PortalEndpoint g : all) {
            // A closed endpoint, or one with no link, never forms a doorway.
            if (g == null || !g.open() || g.link().isEmpty()) continue;
            PortalEndpoint partner = byId.get(g.link().get());
            if (partner == null || !partner.open()) continue;
            // A one-sided link is no link.
            if (partner.link().filter(g.id()::equals).isEmpty()) continue;

            PortalTransform transform = PortalTransform.between(g.frame(), partner.frame());
            Doorway doorway = new Doorway(g.id(), g.dimension(), g.frame(),
                    partner.id(), partner.dimension(), partner.frame(),
                    transform, PlaneTurn.of(transform));
            doorways.put(doorway.id(), doorway);

            // Each endpoint of a mutual pair gets its own doorway, indexed in its own dimension.
            builders.computeIfAbsent(g.dimension(), d -> new Builder()).add(doorway);
        }

        // When no pair is linked the shared EMPTY is returned, so isEmpty stays true.
        if (doorways.isEmpty()) return EMPTY;

        Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, Side> sides = new HashMap<>();
        builders.forEach((dimension, builder) -> {
            Side side = builder.build();
            if (side != null) sides.put(dimension, side);
        });

        // Copying both maps keeps the snapshot immutable once it is built.
        return new PlaneIndex(Map.copyOf(sides), Map.copyOf(doorways));
    }

    // ---- query ----------------------------------------------------------

    public boolean isEmpty() {
        // This is based on sides, so a dimension whose doorways listed no cells counts as empty.
        return sides.isEmpty();
    }

    /** Is the position within {@code margin} of the bounds of this dimension's doorways? */
    public boolean near(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                        int x, int y, int z, int margin) {
        Side side = sides.get(dimension);
        if (side == null) return false;
        // The margin widens the box, letting callers test neighbours of plane cells.
        return side.bounds().contains(x, y, z, margin);
    }

    public @Nullable Doorway doorwayAt(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                                       int x, int y, int z) {
        Side side = sides.get(dimension);
        return side == null ? null : side.at(x, y, z);
    }

    public @Nullable Doorway doorwayAt(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                                       BlockPos pos) {
        if (pos == null) return null;
        return doorwayAt(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    public @Nullable Doorway doorway(net.minecraft.resources.Identifier id) {
        return byId.get(id);
    }

    public List<Doorway> doorways(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        Side side = sides.get(dimension);
        return side == null ? List.of() : side.doorways();
    }

    public Collection<Doorway> doorways() {
        return byId.values();
    }

    // ---- building internals --------------------------------------------

    private static final class Builder {
        private final Long2ObjectOpenHashMap<Doorway> cells = new Long2ObjectOpenHashMap<>();
        private final List<Large> large = new ArrayList<>();
        private final List<Doorway> doorways = new ArrayList<>();
        private @Nullable Box bounds;

        void add(Doorway d) {
            doorways.add(d);
            Box box = Box.around(d.frame());
            // A large frame adds its whole box, including REACH, to the bounds; listed frames
            // contribute only their aperture cells.
            if (box.volume() > MAX_LISTED_CELLS) {
                large.add(new Large(d, box));
                bounds = box.union(bounds);
                return;
            }

            // List every aperture cell; the bounds cover only those cells.
            Box found = null;
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        if (PlaneGeometry.apertureCell(d.frame(), x, y, z)) {
                            // First doorway to claim a cell keeps it.
                            cells.putIfAbsent(BlockPos.asLong(x, y, z), d);
                            found = new Box(x, y, z, x, y, z).union(found);
                        }
                    }
                }
            }
            // A frame with no aperture cells leaves the bounds unchanged, and if no frame adds
            // bounds, build yields no Side.
            if (found != null) bounds = found.union(bounds);
        }

        @Nullable Side build() {
            if (bounds == null) return null;
            // Trimming shrinks the map's table, since it is never written to after the build.
            cells.trim();
            return new Side(bounds, cells, List.copyOf(large), List.copyOf(doorways));
        }
    }
}

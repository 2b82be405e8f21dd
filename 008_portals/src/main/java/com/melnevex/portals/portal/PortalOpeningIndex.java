package com.melnevex.portals.portal;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The set of interior cells that are currently open doorways, per dimension.
 *
 * <p>A cell belongs here only if it is an interior of a linked, open registered endpoint. The
 * index is rebuilt whenever the {@link PortalRegistry} changes.
 *
 * <p>Instances are immutable once built, so every reader works on a consistent snapshot; the
 * registry publishes a new instance with one volatile write (see {@link PortalRegistry#openings()}).
 */
public final class PortalOpeningIndex {
    /** The empty index. */
    public static final PortalOpeningIndex EMPTY = new PortalOpeningIndex(Map.of(), 0);

    /**
     * Doorway interiors are listed as exact cells; a frame whose box holds more than this many
     * cells is kept as a {@link Large} frame and resolved by its plug test alone.
     */
    static final long MAX_LISTED_CELLS = 1L << 16;

    /** Margin, in blocks, added around a frame's corners when boxing it. */
    private static final double REACH = 2.0;

    /**
     * Immutable after construction: built from Map.copyOf, and the per-dimension Openings are
     * never handed out, so a published instance cannot change under a reader.
     */
    private final Map<ResourceKey<Level>, Openings> byDimension;
    /**
     * Counts only listed cells; cells of Large frames are tested on demand and never counted.
     */
    private final int listedCells;

    private PortalOpeningIndex(final Map<ResourceKey<Level>, Openings> byDimension, final int listedCells) {
        this.byDimension = byDimension;
        this.listedCells = listedCells;
    }

    /**
     * Derives the openings from the given endpoint set; only open, linked endpoints contribute.
     */
    public static PortalOpeningIndex of(final Collection<PortalEndpoint> endpoints) {
        // A null or empty collection shares the EMPTY instance instead of allocating a fresh one.
        if (endpoints == null || endpoints.isEmpty()) {
            return EMPTY;
        }
        final Map<ResourceKey<Level>, Builder> builders = new HashMap<>();
        for (final PortalEndpoint endpoint : endpoints) {
            // Closed or unlinked endpoints contribute nothing, and a null entry is skipped rather
            // than failing the rebuild.
            if (endpoint != null && endpoint.open() && endpoint.isLinked()) {
                builders.computeIfAbsent(endpoint.dimension(), ignored -> new Builder()).add(endpoint.id(), endpoint.frame());
            }
        }
        // Every endpoint may be filtered out, so this check is separate from the one on the raw
        // collection.
        if (builders.isEmpty()) {
            return EMPTY;
        }
        final Map<ResourceKey<Level>, Openings> built = new HashMap<>();
        int listed = 0;
        for (final Map.Entry<ResourceKey<Level>, Builder> entry : builders.entrySet()) {
            final Openings openings = entry.getValue().build();
            // Build returns null when a dimension ended with no bounds, so the dimension gets no
            // entry and lookups in it return null at once.
            if (openings != null) {
                built.put(entry.getKey(), openings);
                listed += openings.cells().size();
            }
        }
        // Keeps isEmpty true whenever no dimension has any opening.
        if (built.isEmpty()) {
            return EMPTY;
        }
        return new PortalOpeningIndex(Map.copyOf(built), listed);
    }

    /** Whether the block cell contains any part of an open doorway. */
    public boolean interior(final ResourceKey<Level> dimension, final BlockPos pos) {
        return pos != null && interior(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    /** Coordinate form: whether the block cell (x, y, z) contains part of an open doorway. */
    public boolean interior(final ResourceKey<Level> dimension, final int x, final int y, final int z) {
        return doorwayAt(dimension, x, y, z) != null;
    }

    /** The owning doorway of an open-interior cell, or null. */
    public @Nullable Identifier doorwayAt(final ResourceKey<Level> dimension, final int x, final int y, final int z) {
        if (dimension == null) {
            return null;
        }
        final Openings openings = byDimension.get(dimension);
        return openings == null ? null : openings.owner(x, y, z);
    }

    /**
     * Feeds every open-interior cell inside the given 16x16x16 section into {@code out}. Large
     * doorways are plug-tested only over the part of their box that overlaps the section.
     */
    public void forEachInSection(final ResourceKey<Level> dimension, final int sectionX, final int sectionY, final int sectionZ, final LongConsumer out) {
        final Openings openings = dimension == null ? null : byDimension.get(dimension);
        if (openings == null) {
            return;
        }
        // Section coordinates shift by 4 into block coordinates; section 2 covers blocks 32 to 47
        // inclusive.
        final Box section = new Box(sectionX << 4, sectionY << 4, sectionZ << 4,
            (sectionX << 4) + 15, (sectionY << 4) + 15, (sectionZ << 4) + 15);
        // A cheap rejection before walking every listed cell of the dimension.
        if (!openings.bounds().overlaps(section)) {
            return;
        }
        // Walks the whole listed map of the dimension, not only this section, so the cost grows
        // with the dimension's listed cell count.
        for (final Long2ObjectMap.Entry<Identifier> cell : openings.cells().long2ObjectEntrySet()) {
            final long packed = cell.getLongKey();
            if (section.contains(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed))) {
                out.accept(packed);
            }
        }
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (final Large frame : openings.large()) {
            final Box shared = frame.box().intersect(section);
            if (shared == null) {
                continue;
            }
            for (int x = shared.minX(); x <= shared.maxX(); x++) {
                for (int y = shared.minY(); y <= shared.maxY(); y++) {
                    for (int z = shared.minZ(); z <= shared.maxZ(); z++) {
                        final long packed = BlockPos.asLong(x, y, z);
                        // A cell already emitted from the listed map is skipped, so a cell is fed
                        // to out at most once even when a large frame covers it too.
                        if (openings.cells().containsKey(packed)) {
                            continue;
                        }
                        // One mutable position is reused for every probe to avoid allocating per
                        // cell.
                        if (PortalOpenings.plug(frame.frame(), pos.set(x, y, z))) {
                            out.accept(packed);
                        }
                    }
                }
            }
        }
    }

    /** Whether no open doorway exists. */
    public boolean isEmpty() {
        return byDimension.isEmpty();
    }

    /** Number of listed cells across every dimension. */
    public int listedCells() {
        return listedCells;
    }

    /** One dimension's open interiors: the enclosing box, the listed cells and the large frames. */
    private record Openings(Box bounds, Long2ObjectOpenHashMap<Identifier> cells, List<Large> large) {
        @Nullable Identifier owner(final int x, final int y, final int z) {
            // The bounds test rejects most queries before any hash lookup or plug test.
            if (!bounds.contains(x, y, z)) {
                return null;
            }
            // Listed cells take priority over large frames, so a cell covered by both is reported
            // with its listed owner.
            if (!cells.isEmpty()) {
                final Identifier listed = cells.get(BlockPos.asLong(x, y, z));
                if (listed != null) {
                    return listed;
                }
            }
            // Large frames are tried in the order they were added; the first whose plug test
            // passes owns the cell.
            for (final Large frame : large) {
                if (frame.box().contains(x, y, z) && PortalOpenings.plug(frame.frame(), new BlockPos(x, y, z))) {
                    return frame.doorway();
                }
            }
            return null;
        }
    }

    /** A doorway too large to list cell by cell, kept as its frame and box. */
    private record Large(Identifier doorway, PortalFrame frame, Box box) {
    }

    /** An inclusive integer box. */
    private record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * The integer box enclosing the frame's corners, padded by {@link #REACH} on every side.
         */
        static Box around(final PortalFrame frame) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (final Vec3d corner : frame.corners()) {
                minX = Math.min(minX, corner.x());
                minY = Math.min(minY, corner.y());
                minZ = Math.min(minZ, corner.z());
                maxX = Math.max(maxX, corner.x());
                maxY = Math.max(maxY, corner.y());
                maxZ = Math.max(maxZ, corner.z());
            }
            // Floor of the minimum and ceil of the maximum widen the box to whole cells; corners
            // spanning x 0.5 to 3.2 give minX -2 and maxX 6.
            return new Box((int) Math.floor(minX - REACH), (int) Math.floor(minY - REACH), (int) Math.floor(minZ - REACH),
                (int) Math.ceil(maxX + REACH), (int) Math.ceil(maxY + REACH), (int) Math.ceil(maxZ + REACH));
        }

        /**
         * Computed in long so a wide box cannot overflow int; a 41 by 41 by 41 box holds 68921
         * cells and exceeds the listing limit.
         */
        long volume() {
            return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        }

        boolean contains(final int x, final int y, final int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        boolean overlaps(final Box other) {
            return minX <= other.maxX && maxX >= other.minX
                && minY <= other.maxY && maxY >= other.minY
                && minZ <= other.maxZ && maxZ >= other.minZ;
        }

        /**
         * Returns null for disjoint boxes; boxes that touch on one plane yield a one-cell-thick
         * slab.
         */
        @Nullable Box intersect(final Box other) {
            if (!overlaps(other)) {
                return null;
            }
            return new Box(Math.max(minX, other.minX), Math.max(minY, other.minY), Math.max(minZ, other.minZ),
                Math.min(maxX, other.maxX), Math.min(maxY, other.maxY), Math.min(maxZ, other.maxZ));
        }

        /**
         * A null argument returns this box unchanged, so a null running bounds can be grown
         * directly.
         */
        Box union(final Box other) {
            return other == null ? this : new Box(
                Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
        }
    }

    /** Mutable accumulator; one lives per dimension inside {@link #of}. */
    private static final class Builder {
        private final Long2ObjectOpenHashMap<Identifier> cells = new Long2ObjectOpenHashMap<>();
        private final List<Large> large = new ArrayList<>();
        private Box bounds;

        void add(final Identifier doorway, final PortalFrame frame) {
            final Box box = Box.around(frame);
            // Large frames count their whole padded box toward bounds, since their plugged cells
            // are never enumerated.
            if (box.volume() > MAX_LISTED_CELLS) {
                large.add(new Large(doorway, frame, box));
                bounds = box.union(bounds);
                return;
            }
            Box found = null;
            final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        if (PortalOpenings.plug(frame, pos.set(x, y, z))) {
                            // First owner wins, so a cell shared by overlapping doorways keeps
                            // the doorway added first.
                            cells.putIfAbsent(BlockPos.asLong(x, y, z), doorway);
                            // A one-cell box joined into the running box gives the tight hull of
                            // the plugged cells.
                            found = new Box(x, y, z, x, y, z).union(found);
                        }
                    }
                }
            }
            // The bounds grow by the exact plugged cells only; a doorway with no plugged cells
            // leaves them unchanged.
            if (found != null) {
                bounds = found.union(bounds);
            }
        }

        Openings build() {
            // Null means no frame in this dimension yielded a plugged cell or a large box.
            if (bounds == null) {
                return null;
            }
            // Trim shrinks the table to its final size, since the map is not modified after build.
            cells.trim();
            return new Openings(bounds, cells, List.copyOf(large));
        }
    }
}

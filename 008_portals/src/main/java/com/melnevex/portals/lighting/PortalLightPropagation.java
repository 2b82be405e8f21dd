package com.melnevex.portals.lighting;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Block light solved inside a box, away from the game's light engine: every emitting block in
 * the box floods outward, losing at least one level per block (more through dampening blocks)
 * and stopping at occluding faces, unavailable positions and the box's edge.
 */
final class PortalLightPropagation {

    /** What the solver may ask of a world. */
    interface Field {
        /** Whether the position may be read (loaded and inside build height). */
        boolean available(BlockPos pos);

        /**
         * Light the block gives off; solve caps it at 15, and 0 or less makes no source.
         */
        int emission(BlockPos pos);

        /**
         * Levels lost entering the block; solve charges at least 1 even when this is 0.
         */
        int opacity(BlockPos pos);

        /** Whether light is stopped crossing from {@code from} into {@code to}. */
        boolean occludes(BlockPos from, BlockPos to, Direction direction);

        int daylight(BlockPos pos);
    }

    /** An inclusive block box. */
    record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /** The box around every position, grown by {@code radius} on each side. */
        static Bounds around(List<BlockPos> positions, int radius) {
            // Starts at the extremes so the first position sets every bound.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : positions) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            // No positions gives an inverted box (max below min): it contains nothing, and solve's
            // loops over it run zero times.
            if (positions.isEmpty()) {
                return new Bounds(0, 0, 0, -1, -1, -1);
            }
            // E.g. positions (0,5,0) and (3,5,2) with radius 2 give the box (-2,3,-2) to (5,7,4).
            return new Bounds(minX - radius, minY - radius, minZ - radius,
                    maxX + radius, maxY + radius, maxZ + radius);
        }

        boolean contains(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
    }

    private PortalLightPropagation() {
    }

    /** Light level per packed block position inside the bounds; positions left dark are absent. */
    static Map<Long, Integer> solve(Field field, Bounds bounds) {
        Map<Long, Integer> light = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Seeds: every available emitting block in the box, capped at 15, is stored and queued.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    cursor.set(x, y, z);
                    if (!field.available(cursor)) {
                        continue;
                    }
                    int emitted = field.emission(cursor);
                    if (emitted > 0) {
                        BlockPos pos = cursor.immutable();
                        light.put(pos.asLong(), Math.min(15, emitted));
                        queue.add(pos);
                    }
                }
            }
        }
        // Breadth-first; a cell is queued again each time it gets brighter, so each entry reads
        // the cell's current level, not the one it was queued with.
        while (!queue.isEmpty()) {
            BlockPos from = queue.poll();
            int level = light.getOrDefault(from.asLong(), 0);
            // A level of 1 or less cannot light a neighbour, since every step costs at least one.
            if (level <= 1) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos to = from.relative(direction);
                // The box is checked first, so the field is never asked about positions outside
                // it.
                if (!bounds.contains(to) || !field.available(to) || field.occludes(from, to, direction)) {
                    continue;
                }
                // E.g. level 14 into opacity 3 gives 11; opacity 0 still costs 1. A result of 0 or
                // below is never stored, because it cannot beat the default 0.
                int next = level - Math.max(1, field.opacity(to));
                // Only a strict rise is stored and queued, so a cell's level only climbs and the
                // loop ends.
                if (next > light.getOrDefault(to.asLong(), 0)) {
                    light.put(to.asLong(), next);
                    queue.add(to);
                }
            }
        }
        return light;
    }
}

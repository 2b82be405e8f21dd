package com.melnevex.core.client.light;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jspecify.annotations.Nullable;

/**
 * Fallback that folds dynamic light into the block light read while meshing. Changed sections are queued and marked
 * dirty at a fixed budget per frame.
 */
final class RemeshFallback {
    /** Most sections marked dirty in one frame. */
    private static final int REBUILDS_PER_FRAME = 24;

    /**
     * Volatile because blockLight reads these from meshing threads while the frame thread writes
     * them.
     */
    private static volatile boolean active;
    private static volatile @Nullable ClientLevel level;
    /** Copies of the field's brick mirrors, keyed by section; sections without a brick are absent. */
    private static volatile Long2ObjectOpenHashMap<byte[]> bricks = new Long2ObjectOpenHashMap<>();

    private static final LongLinkedOpenHashSet queue = new LongLinkedOpenHashSet();
    private static @Nullable ClientLevel queueLevel;

    private RemeshFallback() {}

    static boolean active() {
        return active;
    }

    /** Copies every brick of the field and queues all of its sections for remeshing. */
    static void start(LevelLightField field) {
        // Already showing this level, so the copies and the queue are left as they are.
        if (active && level == field.level) {
            return;
        }
        stop();
        // The new map is filled in full before being published, so readers never see a partly
        // built copy.
        Long2ObjectOpenHashMap<byte[]> all = new Long2ObjectOpenHashMap<>();
        for (Long2IntMap.Entry entry : field.bricks.bricks()) {
            all.put(entry.getLongKey(), field.bricks.mirror(entry.getIntValue()).clone());
        }
        // Published before level and active, so a reader that sees the new level already finds the
        // new bricks.
        bricks = all;
        level = field.level;
        active = true;
        remesh(field.level, all.keySet());
    }

    /** Drops the copies and queues their sections so they remesh without dynamic light. */
    static void stop() {
        if (!active) {
            return;
        }
        active = false;
        ClientLevel was = level;
        // The old section keys are kept so those sections remesh without dynamic light.
        Long2ObjectOpenHashMap<byte[]> baked = bricks;
        bricks = new Long2ObjectOpenHashMap<>();
        level = null;
        if (was != null) {
            remesh(was, baked.keySet());
        }
    }

    /** Updates the copies of the field's changed sections and queues them for remeshing. */
    static void publish(LevelLightField field) {
        if (!active || field.level != level || field.bricks.changed().isEmpty()) {
            return;
        }
        // Copy-on-write: readers keep using the old map until the single assignment below swaps it
        // in.
        Long2ObjectOpenHashMap<byte[]> next = new Long2ObjectOpenHashMap<>(bricks);
        for (long section : field.bricks.changed()) {
            int brick = field.bricks.brickOf(section);
            if (brick >= 0) {
                next.put(section, field.bricks.mirror(brick).clone());
            } else {
                // the section no longer has a brick
                next.remove(section);
            }
        }
        bricks = next;
        remesh(field.level, field.bricks.changed());
    }

    private static void remesh(ClientLevel target, Iterable<Long> sections) {
        // Sections queued for another level are dropped when the target level changes.
        if (queueLevel != target) {
            queue.clear();
            queueLevel = target;
        }
        for (long section : sections) {
            queue.add(section);
        }
    }

    /** Marks up to {@link #REBUILDS_PER_FRAME} queued sections dirty. */
    static void markDirty() {
        ClientLevel target = queueLevel;
        if (target == null) {
            return;
        }
        // At most 24 sections per frame, so a large change spreads over several frames.
        for (int i = 0; i < REBUILDS_PER_FRAME && !queue.isEmpty(); i++) {
            long section = queue.removeFirstLong();
            int x = SectionPos.x(section);
            int y = SectionPos.y(section);
            int z = SectionPos.z(section);
            target.setSectionRangeDirty(x, y, z, x, y, z);
        }
    }

    static void reset() {
        active = false;
        level = null;
        bricks = new Long2ObjectOpenHashMap<>();
        queue.clear();
        queueLevel = null;
    }

    /** Block light at {@code pos}, raised to the copied dynamic light where that is brighter. */
    static int blockLight(ClientLevel target, BlockPos pos, int value) {
        // Full block light cannot be raised, so the copies are not read.
        if (!active || target != level || value >= 15) {
            return value;
        }
        byte[] brick = bricks.get(SectionPos.asLong(pos));
        if (brick == null) {
            return value;
        }
        // Local coordinates are shifted by one because each brick carries a one-cell border around
        // its 16 cubed section.
        int dynamic = brick[Bricks.index((pos.getX() & 15) + 1, (pos.getY() & 15) + 1, (pos.getZ() & 15) + 1)]
                & 15;
        return Math.max(value, dynamic);
    }
}

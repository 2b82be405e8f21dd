/*
 * Queues each chunk loaded into a server level and, a few per server tick, schedules one-tick
 * block updates for the copper wire in it. It also updates wire next to that wire in any loaded
 * chunk, and wire on the facing border of its four horizontal neighbours. onChunkLoad fills a
 * shared static concurrent queue, onServerTick drains it, and onServerStopped purges the entries
 * of the stopping server. A chunk that getChunkNow cannot yet return is requeued, so wire in a
 * chunk still finishing loading is picked up on a later tick.
 */
package com.melnevex.tech.electricity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Schedules copper wire ticks for loaded chunks and the wire along their neighbours' borders,
 * handling a few queued chunks per server tick.
 */
final class CopperWireChunkRefresh {
    /**
     * Caps the chunks handled per tick, since each one can mean a full block scan of every section
     * that may hold wire; the scans are spread over later ticks.
     */
    private static final int MAX_CHUNKS_PER_TICK = 4;
    /**
     * Static and shared by every server and level, so each entry carries its level, and the tick
     * and stop handlers compare servers.
     */
    private static final Queue<PendingChunk> PENDING = new ConcurrentLinkedQueue<>();

    static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ChunkPos pos = event.getChunk().getPos();
            // Starts with zero retries and stores only the position; the chunk itself is fetched
            // again when the entry is handled.
            PENDING.offer(new PendingChunk(level, pos.x(), pos.z(), 0));
        }
    }

    static void onServerTick(ServerTickEvent.Post event) {
        // The budget is fixed from the queue size at the start of the tick: with 6 queued, 4 are
        // handled; with 2 queued, only 2.
        int budget = Math.min(MAX_CHUNKS_PER_TICK, PENDING.size());
        for (int i = 0; i < budget; i++) {
            PendingChunk pending = PENDING.poll();
            if (pending == null) return;
            // An entry from another server goes back to the tail, and handling stops for this
            // tick, leaving it for that server's own tick.
            if (pending.level().getServer() != event.getServer()) {
                PENDING.offer(pending);
                return;
            }
            // getChunkNow returns null rather than loading the chunk. On null the entry is
            // requeued with retries + 1 while retries is below 20, so a chunk gets at most 21
            // attempts before it is dropped.
            LevelChunk chunk = pending.level().getChunkSource().getChunkNow(pending.x(), pending.z());
            if (chunk != null) scheduleRefreshes(pending.level(), chunk);
            else if (pending.retries() < 20) PENDING.offer(pending.retry());
        }
    }

    static void onServerStopped(ServerStoppedEvent event) {
        // Removes this server's entries so that none of its levels are handled after it has
        // stopped.
        PENDING.removeIf(pending -> pending.level().getServer() == event.getServer());
    }

    /**
     * Loaded neighbours are handled first, looking only at their one-block column that faces this
     * chunk. Then every wire in this chunk is ticked, along with any wire in its six adjacent
     * positions.
     */
    private static void scheduleRefreshes(ServerLevel level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        for (Direction side : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            LevelChunk neighbor = level.getChunkSource().getChunkNow(
                    chunkPos.x() + side.getStepX(), chunkPos.z() + side.getStepZ());
            if (neighbor == null) continue;
            LevelChunkSection[] borderSections = neighbor.getSections();
            for (int sectionIndex = 0; sectionIndex < borderSections.length; sectionIndex++) {
                LevelChunkSection section = borderSections[sectionIndex];
                // maybeHas checks the section palette, so sections that cannot contain wire skip
                // the block scan.
                if (!section.maybeHas(state -> state.is(ElectricityContent.COPPER_WIRE.get()))) continue;
                for (int ly = 0; ly < 16; ly++) {
                    for (int along = 0; along < 16; along++) {
                        // Picks the neighbour column that touches this chunk: the EAST neighbour's
                        // x = 0, WEST's x = 15, SOUTH's z = 0 and NORTH's z = 15, while along runs
                        // over the other horizontal axis.
                        int lx = side == Direction.EAST ? 0 : side == Direction.WEST ? 15 : along;
                        int lz = side == Direction.SOUTH ? 0 : side == Direction.NORTH ? 15 : along;
                        if (!section.getBlockState(lx, ly, lz).is(ElectricityContent.COPPER_WIRE.get())) continue;
                        // Addition binds tighter than the shift: with a minimum section of -4 and
                        // index 5, the base y is (-4 + 5) << 4 = 16.
                        level.scheduleTick(
                                new BlockPos(
                                        neighbor.getPos().getMinBlockX() + lx,
                                        (neighbor.getMinSectionY() + sectionIndex << 4) + ly,
                                        neighbor.getPos().getMinBlockZ() + lz),
                                ElectricityContent.COPPER_WIRE.get(), 1);
                    }
                }
            }
        }
        LevelChunkSection[] sections = chunk.getSections();
        int minSectionY = chunk.getMinSectionY();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            if (!section.maybeHas(state -> state.is(ElectricityContent.COPPER_WIRE.get()))) continue;

            // Base y of the section; its 16 block layers span minY to minY + 15.
            int minY = (minSectionY + sectionIndex) << 4;
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        var pos = new BlockPos(
                                chunkPos.getMinBlockX() + localX, minY + localY, chunkPos.getMinBlockZ() + localZ);
                        if (!section.getBlockState(localX, localY, localZ).is(ElectricityContent.COPPER_WIRE.get())) {
                            continue;
                        }

                        // Tick the wire and any adjacent wire whose chunk is loaded, across chunk borders too.
                        level.scheduleTick(pos, ElectricityContent.COPPER_WIRE.get(), 1);
                        // An adjacent position may lie in another chunk. That chunk is found by
                        // shifting the block coordinates right by 4, and an unloaded chunk is
                        // skipped without being loaded.
                        for (Direction direction : Direction.values()) {
                            var adjacent = pos.relative(direction);
                            LevelChunk adjacentChunk = level.getChunkSource()
                                    .getChunkNow(adjacent.getX() >> 4, adjacent.getZ() >> 4);
                            if (adjacentChunk != null && adjacentChunk.getBlockState(adjacent)
                                    .is(ElectricityContent.COPPER_WIRE.get())) {
                                level.scheduleTick(adjacent, ElectricityContent.COPPER_WIRE.get(), 1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A queued chunk position, its level, and how many lookups have already failed.
     */
    private record PendingChunk(ServerLevel level, int x, int z, int retries) {
        /**
         * Returns a copy with one more retry; requeueing stores this new entry, not the old one.
         */
        PendingChunk retry() {
            return new PendingChunk(level, x, z, retries + 1);
        }
    }

    private CopperWireChunkRefresh() {
    }
}

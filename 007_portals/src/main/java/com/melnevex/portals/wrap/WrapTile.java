package com.melnevex.portals.wrap;

import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * A world that repeats every {@code chunksX} by {@code chunksZ} chunks, with the helpers that fold coordinates into the
 * one tile at the origin.
 */
public record WrapTile(int chunksX, int chunksZ) {

    public WrapTile {
        // A zero size would divide by zero in floorMod and floorDiv, so it is rejected here.
        if (chunksX < 1 || chunksZ < 1) {
            throw new IllegalArgumentException("a tile is at least one chunk each way");
        }
    }

    public int blocksX() {
        return chunksX * 16;
    }

    public int blocksZ() {
        return chunksZ * 16;
    }

    public int chunkX(int x) {
        // floorMod keeps negatives inside: with 4 chunks, -1 folds to 3.
        return Math.floorMod(x, chunksX);
    }

    public int chunkZ(int z) {
        return Math.floorMod(z, chunksZ);
    }

    /** Whether a chunk lies inside the tile at the origin. */
    public boolean holdsChunk(int x, int z) {
        return x >= 0 && x < chunksX && z >= 0 && z < chunksZ;
    }

    /** A chunk key folded into the tile: itself when it already lies inside. */
    public long chunk(long key) {
        int x = ChunkPos.getX(key);
        int z = ChunkPos.getZ(key);
        return holdsChunk(x, z) ? key : ChunkPos.pack(chunkX(x), chunkZ(z));
    }

    /** A block position folded into the tile: the same instance when it already lies inside. */
    public BlockPos block(BlockPos pos) {
        int x = pos.getX();
        int z = pos.getZ();
        if (x >= 0 && x < blocksX() && z >= 0 && z < blocksZ()) {
            return pos;
        }
        // Y is kept; only X and Z wrap.
        return new BlockPos(Math.floorMod(x, blocksX()), pos.getY(), Math.floorMod(z, blocksZ()));
    }

    /** Is the point inside the tile. */
    public boolean holds(double x, double z) {
        return x >= 0 && x < blocksX() && z >= 0 && z < blocksZ();
    }

    /** How far to move along X to bring the point into the tile. */
    public double shiftX(double x) {
        return shift(x, blocksX());
    }

    /** How far to move along Z to bring the point into the tile. */
    public double shiftZ(double z) {
        return shift(z, blocksZ());
    }

    /** How far to move a point along one axis to bring it into the tile; exactly zero inside it. */
    private static double shift(double at, int width) {
        // With width 256, x = -10 gives tiles = -1 and a shift of +256; x = 300 gives -256.
        double tiles = Math.floor(at / width);
        // Returns literal 0 inside the tile so callers can compare against 0.0.
        return tiles == 0 ? 0 : -tiles * width;
    }

    /** The image of {@code x} that sits nearest {@code near}, whichever side of the tile either is on. */
    public int nearestChunkX(int x, int near) {
        // With 10 chunks, x = 3 and near = 18: round(1.5) = 2, giving 23, which sits 5 from 18.
        return x + chunksX * Math.round((float) (near - x) / chunksX);
    }

    public int nearestChunkZ(int z, int near) {
        return z + chunksZ * Math.round((float) (near - z) / chunksZ);
    }

    /** Every image of chunk (x, z) within {@code reach} chunks of the centre along both axes. */
    public void aliasesNear(int x, int z, int centerX, int centerZ, int reach, java.util.function.LongConsumer out) {
        int baseX = chunkX(x);
        int baseZ = chunkZ(z);
        // first and last tile index whose image of the chunk lies within reach of the centre
        int firstX = Math.floorDiv(centerX - reach - baseX + chunksX - 1, chunksX);
        int lastX = Math.floorDiv(centerX + reach - baseX, chunksX);
        int firstZ = Math.floorDiv(centerZ - reach - baseZ + chunksZ - 1, chunksZ);
        int lastZ = Math.floorDiv(centerZ + reach - baseZ, chunksZ);
        for (int i = firstX; i <= lastX; i++) {
            for (int k = firstZ; k <= lastZ; k++) {
                // Every emitted key is the folded chunk plus a whole number of tiles; callers
                // still filter by their own view shape.
                out.accept(ChunkPos.pack(baseX + i * chunksX, baseZ + k * chunksZ));
            }
        }
    }
}

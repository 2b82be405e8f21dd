package com.melnevex.tech.grid;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;

/**
 * One connected component of conductors of one kind — a point on the grid, to
 * be read, never mutated. {@link #capped()} means the worst-case bound refused
 * to flood it to the end; {@link #incomplete()} means a neighbour sat in
 * unloaded space or the grid was capped, so the grid may yet grow.
 */
public record Grid(long id, GridKind kind, LongSet nodes,
                   boolean capped, boolean incomplete) {

    /**
     * Looks up by the packed long of the position. A Grid is compared by identity in GridManager,
     * so a rebuilt grid is always a new object.
     */
    public boolean contains(BlockPos pos) {
        return nodes.contains(pos.asLong());
    }

    public int size() {
        return nodes.size();
    }
}

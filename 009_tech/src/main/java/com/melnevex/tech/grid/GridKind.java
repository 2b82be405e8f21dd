package com.melnevex.tech.grid;

import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Identifies one kind of grid: a name (for logs), a predicate saying which
 * block states count as conductors of that grid, a rule for which touching
 * conductors join, and the bound on how much of the world one grid may contain.
 *
 * @param maxNodes worst-case bound on nodes one grid may contain; a flood that
 *                 reaches it stops and reports the grid as capped
 */
public record GridKind(
        String id,
        Predicate<BlockState> conductor,
        JoinRule joins,
        int maxNodes
) {

    /**
     * Whether two <em>conductors</em> are connected directly, face to face via
     * {@code side} (which is relative to {@code from}, i.e. {@code to} sits at
     * {@code from.relative(side)}).
     */
    @FunctionalInterface
    public interface JoinRule {
        /**
         * Only called for two states that already pass the kind's conductor test.
         */
        boolean joins(BlockState from, BlockState to, Direction side);

        /**
         * The common case: conductors that touch are one grid.
         */
        JoinRule ALWAYS = (from, to, side) -> true;
    }

    @Override
    public String toString() {
        return id;
    }
}

package com.melnevex.tech.tier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * A tiered machine block entity.
 *
 * <p>Its rebuild is a {@link Rebuild}; this interface only adds the power test.
 */
public interface TieredMachine {

    /** This machine's rebuild. */
    Rebuild rebuild();

    /** Whether this machine may draw power, as decided by {@link TierFirsts}. */
    default boolean powered(ServerLevel level, BlockPos pos) {
        // The decision is left entirely to TierFirsts; the block entity is not consulted.
        return TierFirsts.drawsPower(level, pos);
    }
}

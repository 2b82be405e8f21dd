package com.melnevex.core.material;

import org.jspecify.annotations.Nullable;

// Lets a chunk generator decide where a metal's deposits belong.
// Return null to fall back to the biome rule.
public interface DepositGeology {
    /**
     * TRUE places, FALSE blocks, null defers to the biome check; coordinates are block
     * coordinates.
     */
    @Nullable Boolean depositHome(String metal, int x, int y, int z);
}

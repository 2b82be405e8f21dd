package com.melnevex.adventure.creature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;

/** How deep under water a block is, in metres: one metre per water block up to the surface. */
public final class WaterDepth {

    /**
     * The depth of {@code pos} under the water: 0 out of water, 1 for the top water block, 2 for
     * the one under it, and so on. Counting stops past {@code limit}, so a deeper block reads as
     * {@code limit + 1}.
     */
    public static int at(LevelReader level, BlockPos pos, int limit) {
        BlockPos.MutableBlockPos at = pos.mutable();
        int depth = 0;
        // Counting starts at pos itself and goes upward. It ends at the first non-water block, or
        // once the count passes limit. With limit 1, three water blocks read 2.
        while (depth <= limit && level.getFluidState(at).is(FluidTags.WATER)) {
            depth++;
            at.move(0, 1, 0);
        }
        return depth;
    }

    private WaterDepth() {
    }
}

package com.melnevex.tech.computer.host;

import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Where computer blocks read their electric power, as set with
 *  {@link KernelRegistry#setPowerFeed}. */
@FunctionalInterface
public interface PowerFeed {
    /** No feed: every host reads no supply. */
    PowerFeed NONE = (level, pos, tick) -> null;

    /** What is delivered to the host at {@code pos} this tick, or null. */
    @Nullable ElectricSupply supply(ResourceKey<Level> dimension, BlockPos pos, long tick);
}

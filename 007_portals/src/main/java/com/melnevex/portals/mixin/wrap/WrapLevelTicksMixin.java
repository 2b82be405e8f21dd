/*
 * Gives the level's scheduled-tick container its own tile. New ticks are passed with the tile
 * through PlanetWrap.inside before being queued. Queries for a pending tick, or for one firing
 * this tick, are made at the tile's block position. With no tile, queries keep the caller's
 * position.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scheduled-tick scheduling and queries by block, translated through the tile. */
@Mixin(LevelTicks.class)
public abstract class WrapLevelTicksMixin<T> implements Wrapped {
    /**
     * Assigned only through melnevex$setWrap in this class.
     */
    @Unique
    private @Nullable WrapTile melnevex$tile;

    @Override
    public @Nullable WrapTile melnevex$wrap() {
        return this.melnevex$tile;
    }

    @Override
    public void melnevex$setWrap(final @Nullable WrapTile tile) {
        this.melnevex$tile = tile;
    }

    /**
     * The tick returned by PlanetWrap.inside replaces the argument, so the queue stores that
     * result rather than the caller's tick.
     */
    @ModifyVariable(method = "schedule", at = @At("HEAD"), argsOnly = true)
    private ScheduledTick<T> melnevex$schedule(final ScheduledTick<T> tick) {
        return PlanetWrap.inside(this.melnevex$tile, tick);
    }

    @ModifyVariable(method = "hasScheduledTick", at = @At("HEAD"), argsOnly = true)
    private BlockPos melnevex$has(final BlockPos pos) {
        return this.melnevex$tile == null ? pos : this.melnevex$tile.block(pos);
    }

    @ModifyVariable(method = "willTickThisTick", at = @At("HEAD"), argsOnly = true)
    private BlockPos melnevex$will(final BlockPos pos) {
        return this.melnevex$tile == null ? pos : this.melnevex$tile.block(pos);
    }
}

/*
 * Carries a tile on the world-generation tick access and routes scheduled ticks through it.
 * schedule hands each incoming tick and the stored tile to PlanetWrap.inside, then schedules
 * whatever comes back. hasScheduledTick looks up the tile's block position in place of the queried
 * one. The tile lives only in the unique field and is read or replaced through the Wrapped
 * accessors.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.core.BlockPos;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.WorldGenTickAccess;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Scheduled-tick scheduling and queries during world generation, translated through the tile. */
@Mixin(WorldGenTickAccess.class)
public abstract class WrapGenTicksMixin<T> implements Wrapped {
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

    @ModifyVariable(method = "schedule", at = @At("HEAD"), argsOnly = true)
    private ScheduledTick<T> melnevex$schedule(final ScheduledTick<T> tick) {
        return PlanetWrap.inside(this.melnevex$tile, tick);
    }

    /**
     * With no tile the position passes unchanged, so an unwrapped level queries exactly what the
     * caller asked.
     */
    @ModifyVariable(method = "hasScheduledTick", at = @At("HEAD"), argsOnly = true)
    private BlockPos melnevex$has(final BlockPos pos) {
        return this.melnevex$tile == null ? pos : this.melnevex$tile.block(pos);
    }
}

/*
 * Makes a world-generation region use the wrap tile of its level. When the constructor ends and
 * the level has a tile, the region stores it, hands it to its block and fluid tick accessors, and
 * rebuilds its chunk cache from the holders so that the allowed status follows wrapped distance.
 * After that, chunk lookups, the write-zone check and block reads and writes have their
 * coordinates replaced with the copies nearest the centre chunk before the unchanged bodies run.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.WorldGenTickAccess;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Generation regions look up chunks and blocks by their wrapped coordinates,
 * measured from the region's centre chunk.
 */
@Mixin(WorldGenRegion.class)
public abstract class WrapWorldGenRegionMixin implements Wrapped {

    /**
     * Mutable lets the constructor injection replace this final cache.
     */
    @Shadow @Final @Mutable private StaticCache2D<ChunkAccess> cache;
    @Shadow @Final private int centerChunkX;
    @Shadow @Final private int centerChunkZ;
    @Shadow @Final private WorldGenTickAccess<Block> blockTicks;
    @Shadow @Final private WorldGenTickAccess<Fluid> fluidTicks;

    /**
     * Stays null for levels without a tile, leaving every handler below a pass-through.
     */
    @Unique
    @Nullable
    private WrapTile melnevex$tile;

    @Override
    @Nullable
    public WrapTile melnevex$wrap() {
        return melnevex$tile;
    }

    @Override
    public void melnevex$setWrap(@Nullable WrapTile tile) {
        melnevex$tile = tile;
    }

    /**
     * Rebuilds the chunk cache so the status each chunk is allowed to have
     * depends on its wrapped distance from the centre.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void melnevex$wrap(ServerLevel level, StaticCache2D<GenerationChunkHolder> chunks,
                               ChunkStep step, ChunkAccess center, CallbackInfo callback) {
        // Without a tile the region keeps its own cache and tick accessors untouched.
        WrapTile tile = Wrapped.of(level);
        if (tile == null) {
            return;
        }
        melnevex$tile = tile;
        ((Wrapped) blockTicks).melnevex$setWrap(tile);
        ((Wrapped) fluidTicks).melnevex$setWrap(tile);

        // Copied to locals so the mapping lambda uses the centre values directly.
        final int cx = centerChunkX;
        final int cz = centerChunkZ;
        cache = chunks.map((holder, x, z) -> {
            // Distance is the larger of the two axis gaps between the centre and the nearest copy
            // of (x, z); if the nearest copies were cx + 2 and cz - 1, distance is max(2, 1) = 2.
            int distance = Math.max(Math.abs(tile.nearestChunkX(x, cx) - cx), Math.abs(tile.nearestChunkZ(z, cz) - cz));
            // The direct dependency list gives the highest status allowed at each distance; a
            // distance at or beyond its size, such as 3 for a list of three, gets no status and
            // the cache entry is null.
            ChunkStatus maxAllowed = distance >= step.directDependencies().size()
                ? null
                : step.directDependencies().get(distance);
            return maxAllowed == null ? null : holder.getChunkIfPresentUnchecked(maxAllowed);
        });
    }

    @Unique
    private int melnevex$x(int x) {
        // Measured from the centre chunk, the same reference the rebuilt cache used for distances.
        return melnevex$tile == null ? x : melnevex$tile.nearestChunkX(x, centerChunkX);
    }

    @Unique
    private int melnevex$z(int z) {
        return melnevex$tile == null ? z : melnevex$tile.nearestChunkZ(z, centerChunkZ);
    }

    /**
     * The full descriptor selects the int-coordinate getChunk overload; ordinals 0 and 1 are its x
     * and z.
     */
    @ModifyVariable(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$getChunkX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$getChunkZ(int z) {
        return melnevex$z(z);
    }

    @ModifyVariable(method = "hasChunk", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$hasChunkX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "hasChunk", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$hasChunkZ(int z) {
        return melnevex$z(z);
    }

    /** The write zone is checked at the wrapped coordinates. */
    @ModifyVariable(method = "isWithinWriteZone(II)Z", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$writeX(int x) {
        return melnevex$x(x);
    }

    @ModifyVariable(method = "isWithinWriteZone(II)Z", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$writeZ(int z) {
        return melnevex$z(z);
    }

    /**
     * setBlock and getBlockEntity each take a single BlockPos, mapped as a whole by the tile, so
     * writes and block entity reads use the same position.
     */
    @ModifyVariable(method = "setBlock", at = @At("HEAD"), argsOnly = true)
    private BlockPos melnevex$setBlock(BlockPos pos) {
        return melnevex$tile == null ? pos : melnevex$tile.block(pos);
    }

    @ModifyVariable(method = "getBlockEntity", at = @At("HEAD"), argsOnly = true)
    private BlockPos melnevex$getBlockEntity(BlockPos pos) {
        return melnevex$tile == null ? pos : melnevex$tile.block(pos);
    }
}

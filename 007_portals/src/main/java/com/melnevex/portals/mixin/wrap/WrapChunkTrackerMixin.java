/*
 * In a wrapped level, maps the chunk level graph's keys into the tile. The tile is taken from
 * PlanetWrap.CONSTRUCTING when a tracker finishes construction, and from then on the updated node
 * and the neighbor keys are folded into the tile, so propagation stays on chunks the tile holds.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.server.level.ChunkTracker;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// chunk level graph in a wrapped level: updated nodes and the neighbor keys computed in checkNeighborsAfterUpdate and
// getComputedLevel are mapped into the tile, so propagation stays on chunks the tile holds.
@Mixin(ChunkTracker.class)
public abstract class WrapChunkTrackerMixin implements Wrapped {
    /**
     * Stays null when no ChunkMap was publishing a tile at construction, which leaves vanilla
     * behaviour.
     */
    @Unique private @Nullable WrapTile melnevex$tile;

    @Override public @Nullable WrapTile melnevex$wrap() { return this.melnevex$tile; }
    @Override public void melnevex$setWrap(@Nullable WrapTile tile) { this.melnevex$tile = tile; }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void melnevex$learnTile(int levelCount, int minQueueSize, int minMapSize,
                                    CallbackInfo ci) {
        // This is only set if the tracker is built inside WrapChunkMapMixin's constructor window.
        this.melnevex$tile = PlanetWrap.CONSTRUCTING.get();
    }

    /**
     * Each neighbor key that vanilla packs is replaced by its in-tile equivalent, so propagation
     * never reaches a chunk outside the tile.
     */
    @ModifyExpressionValue(method = {"checkNeighborsAfterUpdate", "getComputedLevel"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/ChunkPos;pack(II)J"))
    private long melnevex$neighbor(long key) { return this.melnevex$tile == null ? key : this.melnevex$tile.chunk(key); }

    /**
     * The updated node is mapped as well, so updates to an alias land on the chunk the tile holds.
     */
    @ModifyVariable(method = "update", at = @At("HEAD"), argsOnly = true)
    private long melnevex$node(long node) { return this.melnevex$tile == null ? node : this.melnevex$tile.chunk(node); }
}

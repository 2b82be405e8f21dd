/*
 * Lets a fixed 2D cache of chunks answer lookups outside its rectangle by replacing out-of-range
 * coordinates with the nearest chunk the tile gives relative to the rectangle's centre. The tile
 * is stored per cache, and map hands it on to the cache it builds, so derived caches keep
 * wrapping.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.util.StaticCache2D;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lookups that fall outside the cached span are wrapped to the nearest
 * matching chunk.
 */
@Mixin(StaticCache2D.class)
public abstract class WrapStaticCacheMixin implements Wrapped {

    /**
     * The span covers minX to minX + sizeX - 1; for minX 10 and sizeX 5 that is 10 to 14, with
     * centre 10 + 5 / 2 = 12.
     */
    @Shadow @Final private int minX;
    @Shadow @Final private int minZ;
    @Shadow @Final private int sizeX;
    @Shadow @Final private int sizeZ;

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
     * Coordinates past the edge of this span are wrapped to the copy nearest
     * the span's centre.
     */
    @ModifyVariable(method = "get", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int melnevex$x(int x) {
        WrapTile tile = melnevex$tile;
        // Coordinates inside the span pass through even with a tile, so in-range lookups are
        // unchanged.
        if (tile != null && (x < minX || x >= minX + sizeX)) {
            return tile.nearestChunkX(x, minX + sizeX / 2);
        }
        return x;
    }

    @ModifyVariable(method = "get", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int melnevex$z(int z) {
        WrapTile tile = melnevex$tile;
        if (tile != null && (z < minZ || z >= minZ + sizeZ)) {
            return tile.nearestChunkZ(z, minZ + sizeZ / 2);
        }
        return z;
    }

    @Inject(method = "map", at = @At("RETURN"))
    private void melnevex$keepTile(StaticCache2D.MappingFunction<?, ?> function,
                                   CallbackInfoReturnable<StaticCache2D<?>> callback) {
        // The result is cast to Wrapped because this mixin applies to every StaticCache2D; with no
        // tile, nothing is copied.
        if (melnevex$tile != null) {
            Wrapped copy = (Wrapped) callback.getReturnValue();
            copy.melnevex$setWrap(melnevex$tile);
        }
    }
}

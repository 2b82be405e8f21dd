/*
 * Remaps the section key computed inside BulkSectionAccess.getSection, so bulk section lookups in
 * a wrapped level land on a section the tile holds.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.BulkSectionAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// Bulk section lookups go through getSection; section keys outside the tile are mapped to the chunk the tile holds.
@Mixin(BulkSectionAccess.class)
public abstract class WrapBulkSectionMixin {
    @Shadow @Final private LevelAccessor level;

    @ModifyExpressionValue(method = "getSection",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;asLong(Lnet/minecraft/core/BlockPos;)J"))
    private long melnevex$tileSection(long key) {
        // Levels without a wrap tile keep the vanilla key.
        WrapTile tile = Wrapped.of(this.level);
        if (tile == null) {
            return key;
        }
        // X and z are mapped separately through the tile, while the section Y is copied unchanged.
        int x = SectionPos.x(key), z = SectionPos.z(key);
        // Keys already inside the tile are returned as they are, without re-encoding.
        if (tile.holdsChunk(x, z)) {
            return key;
        }
        return SectionPos.asLong(tile.chunkX(x), SectionPos.y(key), tile.chunkZ(z));
    }
}

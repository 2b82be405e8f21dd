package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * When an entity moves, the entity manager files it under a section key. In a wrapped level, a key
 * outside the tile is translated to the tile's section so the entity is filed where the tile keeps it.
 */
@Mixin(targets = "net.minecraft.world.level.entity.PersistentEntitySectionManager$Callback")
public abstract class WrapEntitySectionMixin {
    @Shadow
    @Final
    private @Nullable Entity realEntity;

    @ModifyExpressionValue(
            method = "onMove",
            at =
            @At(value = "INVOKE", target = "Lnet/minecraft/core/SectionPos;asLong(Lnet/minecraft/core/BlockPos;)J"))
    private long melnevex$tileSection(final long direct) {
        // A callback whose entity is gone cannot name a level, so the vanilla key is kept.
        if (this.realEntity == null) {
            return direct;
        }
        final WrapTile tile = Wrapped.of(this.realEntity.level());
        if (tile == null) {
            return direct;
        }
        // Only X and Z are tested against the tile; the section Y is carried over unchanged into
        // the new key.
        final int sectionX = SectionPos.x(direct);
        final int sectionZ = SectionPos.z(direct);
        if (tile.holdsChunk(sectionX, sectionZ)) {
            return direct; // sections inside the tile keep their key
        }
        // Keys outside the tile are rebuilt from the tile's chunk coordinates so the entity lands
        // in a section the tile holds.
        return SectionPos.asLong(tile.chunkX(sectionX), SectionPos.y(direct), tile.chunkZ(sectionZ));
    }
}

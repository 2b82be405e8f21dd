/*
 * Gives a level its own tile. When one is set, the position argument of block setting,
 * block-entity lookup and block-entity removal is rewritten through the tile's block method before
 * the method body runs. Block-entity setting is translated where its position local is stored, not
 * at entry, because that position comes from the entity. With a null tile every position passes
 * unchanged.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Block setting and block-entity access route their position through the level's tile. */
@Mixin(Level.class)
public abstract class WrapLevelMixin implements Wrapped {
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
     * The full descriptor selects the four-argument setBlock overload; other overloads are not
     * touched by this injector.
     */
    @ModifyVariable(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"),
            argsOnly = true)
    private BlockPos melnevex$wrapSetBlock(final BlockPos pos) {
        return this.melnevex$tile == null ? pos : this.melnevex$tile.block(pos);
    }

    @ModifyVariable(method = "getBlockEntity", at = @At("HEAD"), argsOnly = true)
    private BlockPos melnevex$wrapGetBlockEntity(final BlockPos pos) {
        return this.melnevex$tile == null ? pos : this.melnevex$tile.block(pos);
    }

    @ModifyVariable(method = "removeBlockEntity", at = @At("HEAD"), argsOnly = true)
    private BlockPos melnevex$wrapRemoveBlockEntity(final BlockPos pos) {
        return this.melnevex$tile == null ? pos : this.melnevex$tile.block(pos);
    }

    /** The set path takes the entity's own position into a local, which is translated as it is stored. */
    @ModifyVariable(method = "setBlockEntity", at = @At("STORE"))
    private BlockPos melnevex$wrapSetBlockEntity(final BlockPos pos) {
        // The local is picked by its BlockPos type alone, so this relies on setBlockEntity having
        // a single BlockPos local.
        return this.melnevex$tile == null ? pos : this.melnevex$tile.block(pos);
    }
}

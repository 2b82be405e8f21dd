package com.melnevex.core.mixin.light;

import com.melnevex.core.light.LightAccess;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes vanilla light engines read air at positions that {@link LightAccess}
 * reports as externally cleared.
 */
@Mixin(LightEngine.class)
abstract class LightEngineClearMixin {

    @Shadow
    @Final
    protected LightChunkGetter chunkSource;

    /**
     * @return air for externally cleared positions, otherwise the original state
     */
    @ModifyReturnValue(method = "getState", at = @At("RETURN"))
    private BlockState melnevex$clear(final BlockState original, final BlockPos pos) {
        // Only the block state read by the vanilla engine changes; the world itself is left as it
        // was.
        return LightAccess.externalClear(this.chunkSource.getLevel(), pos.asLong())
            ? Blocks.AIR.defaultBlockState()
            : original;
    }
}

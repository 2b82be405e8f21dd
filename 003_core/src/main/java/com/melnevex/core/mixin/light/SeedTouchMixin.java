/*
 * Reports each block write into a proto chunk to LightSeed with the chunk and the block
 * coordinates, injecting at the head of setBlockState so the report comes before the write.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.LightSeed;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProtoChunk.class)
abstract class SeedTouchMixin {
    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void melnevex$touch(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> callback) {
        // While no seed is attached, the report is skipped and the write goes ahead unchanged.
        if (LightSeed.anyAttached()) {
            LightSeed.touched((ProtoChunk) (Object) this, pos.getX(), pos.getY(), pos.getZ());
        }
    }
}

package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlaneSignals;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A comparator facing an open doorway reads what stands on the other side ({@link PlaneSignals#comparatorInput}). */
@Mixin(ComparatorBlock.class)
abstract class PlaneRedstoneBlocksMixin {

    /**
     * At return, so vanilla's input is computed and handed in; a result of VANILLA keeps it, and
     * any other value replaces it.
     */
    @Inject(method = "getInputSignal", at = @At("RETURN"), cancellable = true)
    private void melnevex$comparatorAcross(Level level, BlockPos pos, BlockState state, CallbackInfoReturnable<Integer> result) {
        // The comparator reads from behind: the block it faces away from.
        int signal = PlaneSignals.comparatorInput(level, pos,
                state.getValue(BlockStateProperties.HORIZONTAL_FACING), result.getReturnValueI());
        if (signal != PlaneSignals.VANILLA) {
            result.setReturnValue(signal);
        }
    }
}

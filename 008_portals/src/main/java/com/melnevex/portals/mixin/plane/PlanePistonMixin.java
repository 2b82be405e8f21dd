/*
 * Only the extending path of moveBlocks is hooked; retraction, including a sticky piston pulling,
 * always runs the game's own code. On extension, PlanePistons gets the piston's position, facing
 * and stickiness. A non-null answer becomes the method's result, and the game's block moving is
 * skipped.
 */
package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlanePistons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A piston pushing into a doorway pushes the blocks through it ({@link PlanePistons#extend}). */
@Mixin(PistonBaseBlock.class)
abstract class PlanePistonMixin {
    /**
     * Shadowed so this piston's sticky flag can be passed to PlanePistons.
     */
    @Shadow @Final private boolean isSticky;

    @Inject(method = "moveBlocks", at = @At("HEAD"), cancellable = true)
    private void melnevex$pushAcross(Level level, BlockPos pos, Direction direction, boolean extending,
                                     CallbackInfoReturnable<Boolean> result) {
        if (!extending) {
            return;
        }
        Boolean handled = PlanePistons.extend(level, pos, direction, this.isSticky);
        // Null means PlanePistons left this push alone and the vanilla push proceeds; TRUE or
        // FALSE is returned directly as the move's result.
        if (handled != null) {
            result.setReturnValue(handled);
        }
    }
}

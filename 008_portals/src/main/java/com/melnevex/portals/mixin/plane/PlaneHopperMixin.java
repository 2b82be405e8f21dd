package com.melnevex.portals.mixin.plane;

import com.melnevex.portals.portal.plane.PlaneContainers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.transfer.item.ContainerOrHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hoppers and droppers across a doorway: the container looked up at an open doorway face is the
 * one on the other side, and a hopper under a doorway picks up the items lying beyond it
 * ({@link PlaneContainers}).
 */
@Mixin(HopperBlockEntity.class)
abstract class PlaneHopperMixin {

    /**
     * A null lookup leaves vanilla's search in place; anything else replaces it, so the container
     * across wins over whatever stands at pos.
     */
    @Inject(method = "getContainerOrHandlerAt", at = @At("HEAD"), cancellable = true)
    private static void melnevex$containerAcross(Level level, BlockPos pos, Direction side,
                                                 CallbackInfoReturnable<ContainerOrHandler> result) {
        ContainerOrHandler across = PlaneContainers.lookup(level, pos, side);
        if (across != null) {
            result.setReturnValue(across);
        }
    }

    @Inject(method = "getItemsAtAndAbove", at = @At("RETURN"), cancellable = true)
    private static void melnevex$pickupAcross(Level level, Hopper hopper, CallbackInfoReturnable<List<ItemEntity>> result) {
        // Vanilla's list goes in and pickup's result replaces it, so what pickup returns is the
        // whole list the hopper draws from.
        result.setReturnValue(PlaneContainers.pickup(level, hopper.getLevelX(), hopper.getLevelY(), hopper.getLevelZ(),
                result.getReturnValue()));
    }
}

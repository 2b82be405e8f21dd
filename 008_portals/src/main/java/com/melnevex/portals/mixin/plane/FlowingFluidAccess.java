/*
 * Gives other code direct calls into protected spreading methods of FlowingFluid. Instance methods
 * are reached by casting a FlowingFluid to this interface. The static methods are called on the
 * interface itself, and Mixin supplies their bodies when it applies this mixin.
 */
package com.melnevex.portals.mixin.plane;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the spreading rules and drop-off that {@code FlowingFluid} keeps protected. */
@Mixin(FlowingFluid.class)
public interface FlowingFluidAccess {

    /**
     * Needs a ServerLevel, not just a reader, because it goes through the same call the fluid uses
     * during its own tick.
     */
    @Invoker("getNewLiquid")
    FluidState melnevex$getNewLiquid(ServerLevel level, BlockPos pos, BlockState state);

    @Invoker("spreadTo")
    void melnevex$spreadTo(LevelAccessor level, BlockPos pos, BlockState blockState, Direction direction, FluidState fluidState);

    /**
     * Takes the level as input, so the drop-off per step can differ between levels.
     */
    @Invoker("getDropOff")
    int melnevex$getDropOff(LevelReader level);

    /**
     * The throwing body never runs once Mixin has applied the invoker. Reaching it means this
     * mixin was not applied.
     */
    @Invoker("canHoldAnyFluid")
    static boolean melnevex$canHoldAnyFluid(BlockState blockState) { throw new AssertionError("mixin"); }

    @Invoker("canHoldSpecificFluid")
    static boolean melnevex$canHoldSpecificFluid(BlockGetter level, BlockPos pos, BlockState blockState, Fluid fluid) { throw new AssertionError("mixin"); }

    @Invoker("canPassThroughWall")
    static boolean melnevex$canPassThroughWall(Direction direction, BlockGetter level, BlockPos pos, BlockState state, BlockPos fromPos, BlockState fromState) { throw new AssertionError("mixin"); }
}

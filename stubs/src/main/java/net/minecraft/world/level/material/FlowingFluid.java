// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: only what this project calls.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    /** The flowing state of this fluid at {@code amount}; the stand-in keeps fluid states plain. */
    public FluidState getFlowing(int amount, boolean falling) { return FluidState.EMPTY; }
}

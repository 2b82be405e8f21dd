// Stand-in for Minecraft's net.minecraft.world.level.block.LiquidBlock: only what this project calls.
package net.minecraft.world.level.block;

/** A block of fluid: its state gives the fluid's. */
public class LiquidBlock extends Block {
    private final net.minecraft.world.level.material.FlowingFluid fluid;

    public LiquidBlock(net.minecraft.world.level.material.FlowingFluid fluid, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    /**
     * Ignores the state and always gives the source fluid, unlike Minecraft.
     */
    @Override
    protected net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.world.level.block.state.BlockState state) { return fluid.getSource(false); }
}

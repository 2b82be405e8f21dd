// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: only what this project calls.
package net.neoforged.neoforge.fluids;

public class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(net.minecraft.world.level.material.Fluids.EMPTY, 0);
    private final net.minecraft.world.level.material.Fluid fluid;
    private int amount;

    public FluidStack(net.minecraft.world.level.material.Fluid fluid, int amount) {
        this.fluid = fluid == null ? net.minecraft.world.level.material.Fluids.EMPTY : fluid;
        this.amount = amount;
    }

    public net.minecraft.world.level.material.Fluid getFluid() { return isEmpty() ? net.minecraft.world.level.material.Fluids.EMPTY : fluid; }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public boolean isEmpty() { return fluid == net.minecraft.world.level.material.Fluids.EMPTY || amount <= 0; }
    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }
}

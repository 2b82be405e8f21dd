// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidResource: only what this project calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidResource {
    public static FluidResource of(net.neoforged.neoforge.fluids.FluidStack stack) { return stack == null || stack.isEmpty() ? EMPTY : of(stack.getFluid()); }
    public net.neoforged.neoforge.fluids.FluidStack toStack(int amount) { return isEmpty() || amount <= 0 ? net.neoforged.neoforge.fluids.FluidStack.EMPTY : new net.neoforged.neoforge.fluids.FluidStack(fluid, amount); }
    public net.minecraft.network.chat.Component getHoverName() { return type.getDescription(); }
    /**
     * Compares only the fluid, unlike NeoForge's FluidResource, which also compares the data
     * components that this stub does not carry.
     */
    @Override public boolean equals(Object o) { return o instanceof FluidResource r && r.fluid == fluid; }
    @Override public int hashCode() { return System.identityHashCode(fluid); }
    private net.minecraft.world.level.material.Fluid fluid = net.minecraft.world.level.material.Fluids.EMPTY;
    public static FluidResource of(net.minecraft.world.level.material.Fluid fluid) { if (fluid == net.minecraft.world.level.material.Fluids.EMPTY) return EMPTY; FluidResource r = new FluidResource(new net.neoforged.neoforge.fluids.FluidType(fluid)); r.fluid = fluid; return r; }
    public net.minecraft.world.level.material.Fluid getFluid() { return fluid; }
    public static final FluidResource EMPTY = new FluidResource(new net.neoforged.neoforge.fluids.FluidType());
    private final net.neoforged.neoforge.fluids.FluidType type;

    public FluidResource(net.neoforged.neoforge.fluids.FluidType type) {
        this.type = type;
    }

    public boolean isEmpty() { return this == EMPTY; }
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return type; }
}

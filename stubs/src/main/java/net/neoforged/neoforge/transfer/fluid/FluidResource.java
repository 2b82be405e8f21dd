// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidResource: only what this project calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidResource {
    private net.minecraft.world.level.material.Fluid fluid = net.minecraft.world.level.material.Fluids.EMPTY;
    public static FluidResource of(net.minecraft.world.level.material.Fluid fluid) { if (fluid == net.minecraft.world.level.material.Fluids.EMPTY) return EMPTY; FluidResource r = new FluidResource(new net.neoforged.neoforge.fluids.FluidType()); r.fluid = fluid; return r; }
    public net.minecraft.world.level.material.Fluid getFluid() { return fluid; }
    public static final FluidResource EMPTY = new FluidResource(new net.neoforged.neoforge.fluids.FluidType());
    private final net.neoforged.neoforge.fluids.FluidType type;

    public FluidResource(net.neoforged.neoforge.fluids.FluidType type) {
        this.type = type;
    }

    public boolean isEmpty() { return this == EMPTY; }
    public net.neoforged.neoforge.fluids.FluidType getFluidType() { return type; }
}

// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only what this project calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
    /** Millibuckets in one bucket. */
    public static final int BUCKET_VOLUME = 1000;
    private final net.minecraft.world.level.material.Fluid fluid;

    /** The type of no fluid. */
    public FluidType() { this(net.minecraft.world.level.material.Fluids.EMPTY); }

    /** The type of {@code fluid}, named by the fluid's id. */
    public FluidType(net.minecraft.world.level.material.Fluid fluid) { this.fluid = fluid; }

    /** The fluid's name: {@code fluid_type.<namespace>.<path>} of its id. */
    public net.minecraft.network.chat.Component getDescription() {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid);
        return net.minecraft.network.chat.Component.translatable("fluid_type." + id.getNamespace() + "." + id.getPath());
    }
}

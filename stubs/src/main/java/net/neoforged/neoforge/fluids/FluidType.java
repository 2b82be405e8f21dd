// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only what this project calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
    /** Millibuckets in one bucket. */
    public static final int BUCKET_VOLUME = 1000;
    public net.minecraft.network.chat.Component getDescription() { return net.minecraft.network.chat.Component.translatable("fluid_type.minecraft.empty"); }
}

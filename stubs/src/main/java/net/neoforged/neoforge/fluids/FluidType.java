// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only what this project calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public net.minecraft.network.chat.Component getDescription() { return net.minecraft.network.chat.Component.translatable("fluid_type.minecraft.empty"); }
}

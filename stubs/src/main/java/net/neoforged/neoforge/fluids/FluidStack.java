// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: only what this project calls.
package net.neoforged.neoforge.fluids;

public class FluidStack {
}

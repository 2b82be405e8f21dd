// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler: only what this project calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidStacksResourceHandler {
}

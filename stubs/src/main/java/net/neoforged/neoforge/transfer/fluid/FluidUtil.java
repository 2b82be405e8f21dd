// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidUtil: only what this project calls.
package net.neoforged.neoforge.transfer.fluid;

public class FluidUtil {
}

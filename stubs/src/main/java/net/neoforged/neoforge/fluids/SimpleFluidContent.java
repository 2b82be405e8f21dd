// Stand-in for NeoForge's net.neoforged.neoforge.fluids.SimpleFluidContent: only what this project calls.
package net.neoforged.neoforge.fluids;

public class SimpleFluidContent {
}

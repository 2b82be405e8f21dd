// Stand-in for NeoForge's net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler: only what this project calls.
package net.neoforged.neoforge.transfer.energy;

public class SimpleEnergyHandler {
}

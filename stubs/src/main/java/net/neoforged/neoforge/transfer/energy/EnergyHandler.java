// Stand-in for NeoForge's net.neoforged.neoforge.transfer.energy.EnergyHandler: only what this project calls.
package net.neoforged.neoforge.transfer.energy;

public class EnergyHandler {
}

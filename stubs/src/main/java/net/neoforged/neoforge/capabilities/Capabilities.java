// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what this project calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}

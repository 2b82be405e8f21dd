// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: only what this project calls.
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent {
}

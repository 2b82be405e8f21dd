// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what this project calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}

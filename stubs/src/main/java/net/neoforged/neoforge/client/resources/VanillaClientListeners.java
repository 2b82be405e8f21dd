// Stand-in for NeoForge's net.neoforged.neoforge.client.resources.VanillaClientListeners: only what this project calls.
package net.neoforged.neoforge.client.resources;

public class VanillaClientListeners {
}

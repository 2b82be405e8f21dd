// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers: only what this project calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}

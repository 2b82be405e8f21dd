// Stand-in for NeoForge's net.neoforged.fml.ModContainer: only what this project calls.
package net.neoforged.fml;

public class ModContainer {
}

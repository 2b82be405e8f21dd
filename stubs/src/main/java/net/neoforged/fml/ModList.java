// Stand-in for NeoForge's net.neoforged.fml.ModList: only what this project calls.
package net.neoforged.fml;

public class ModList {
}

// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: only what this project calls.
package net.neoforged.fml.config;

public class ModConfig {
}

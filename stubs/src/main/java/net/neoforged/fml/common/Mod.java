// Stand-in for NeoForge's net.neoforged.fml.common.Mod: only what this project calls.
package net.neoforged.fml.common;

public @interface Mod {
}

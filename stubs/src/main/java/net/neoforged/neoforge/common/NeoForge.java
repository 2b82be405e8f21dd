// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: only what this project calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}

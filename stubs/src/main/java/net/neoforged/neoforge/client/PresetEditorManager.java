// Stand-in for NeoForge's net.neoforged.neoforge.client.PresetEditorManager: only what this project calls.
package net.neoforged.neoforge.client;

public class PresetEditorManager {
}

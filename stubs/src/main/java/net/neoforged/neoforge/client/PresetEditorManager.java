// Stand-in for NeoForge's net.neoforged.neoforge.client.PresetEditorManager: only what this project calls.
package net.neoforged.neoforge.client;

public class PresetEditorManager {
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset>, net.minecraft.client.gui.screens.worldselection.PresetEditor> EDITORS = new java.util.HashMap<>();
    public static net.minecraft.client.gui.screens.worldselection.PresetEditor get(net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset> key) { return EDITORS.get(key); }
}

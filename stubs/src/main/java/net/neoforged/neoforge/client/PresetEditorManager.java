// Stand-in for NeoForge's net.neoforged.neoforge.client.PresetEditorManager: only what this project calls.
package net.neoforged.neoforge.client;

public class PresetEditorManager {
    /** The editor registered for a world preset through RegisterPresetEditorsEvent, or null. */
    public static net.minecraft.client.gui.screens.worldselection.PresetEditor get(net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset> key) { return net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent.editor(key); }
}

// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterPresetEditorsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    /** Every editor registered, by its world preset (kept across the event's posts, as the client's PresetEditorManager is). */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset>, net.minecraft.client.gui.screens.worldselection.PresetEditor> editors = new java.util.HashMap<>();
    public void register(net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset> key, net.minecraft.client.gui.screens.worldselection.PresetEditor editor) { editors.put(key, editor); }
    public java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset>, net.minecraft.client.gui.screens.worldselection.PresetEditor> editors() { return editors; }
    /** The editor registered for a world preset, or null. */
    public static net.minecraft.client.gui.screens.worldselection.PresetEditor editor(net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.presets.WorldPreset> key) { return editors.get(key); }
}

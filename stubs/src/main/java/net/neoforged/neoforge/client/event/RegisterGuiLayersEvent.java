// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public void replaceLayer(net.minecraft.resources.Identifier id, net.neoforged.neoforge.client.gui.GuiLayer layer) { layers.put(id, layer); }
    private final java.util.Map<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer> layers = new java.util.LinkedHashMap<>();

    public RegisterGuiLayersEvent() { }

    /** Adds a layer drawn just above another; the stand-in keeps them in registration order. */
    public void registerAbove(net.minecraft.resources.Identifier other, net.minecraft.resources.Identifier id, net.neoforged.neoforge.client.gui.GuiLayer layer) {
        layers.put(id, layer);
    }

    public java.util.Map<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer> layers() { return layers; }
}

// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public void replaceLayer(net.minecraft.resources.Identifier id, net.neoforged.neoforge.client.gui.GuiLayer layer) { layers.put(id, layer); }
    /** The Gui's layers in drawing order, kept across the event's posts. */
    private final java.util.Map<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer> layers = net.minecraft.client.Minecraft.getInstance().gui.layers();

    public RegisterGuiLayersEvent() { }

    /** Adds a layer drawn just above another (on top of all when the other is unknown). */
    public void registerAbove(net.minecraft.resources.Identifier other, net.minecraft.resources.Identifier id, net.neoforged.neoforge.client.gui.GuiLayer layer) {
        layers.remove(id);
        var below = layers.entrySet().stream().map(e -> java.util.Map.entry(e.getKey(), e.getValue())).toList();
        layers.clear();
        for (var entry : below) {
            layers.put(entry.getKey(), entry.getValue());
            if (entry.getKey().equals(other)) {
                layers.put(id, layer);
            }
        }
        layers.putIfAbsent(id, layer);
    }

    public java.util.Map<net.minecraft.resources.Identifier, net.neoforged.neoforge.client.gui.GuiLayer> layers() { return layers; }
}

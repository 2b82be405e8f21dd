// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    /** A built-in pack asked for: its folder in the mod's resources, its kind, title and place. */
    public record Found(net.minecraft.resources.Identifier path, net.minecraft.server.packs.PackType type,
            net.minecraft.network.chat.Component title, net.minecraft.server.packs.repository.PackSource source,
            boolean alwaysActive, net.minecraft.server.packs.repository.Pack.Position position) {}

    private final java.util.List<Found> found = new java.util.ArrayList<>();

    public void addPackFinders(net.minecraft.resources.Identifier path, net.minecraft.server.packs.PackType type,
            net.minecraft.network.chat.Component title, net.minecraft.server.packs.repository.PackSource source,
            boolean alwaysActive, net.minecraft.server.packs.repository.Pack.Position position) {
        // Only records the request here; NeoForge adds a pack source.
        found.add(new Found(path, type, title, source, alwaysActive, position));
    }
}

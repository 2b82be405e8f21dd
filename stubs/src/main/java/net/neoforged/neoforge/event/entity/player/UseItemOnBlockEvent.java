// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class UseItemOnBlockEvent extends net.neoforged.bus.api.Event {
}

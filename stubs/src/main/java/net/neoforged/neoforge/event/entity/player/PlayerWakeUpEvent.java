// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerWakeUpEvent {
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class BabyEntitySpawnEvent extends net.neoforged.bus.api.Event {
}

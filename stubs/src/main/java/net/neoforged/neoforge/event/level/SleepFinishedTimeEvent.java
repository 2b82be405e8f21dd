// Stand-in for NeoForge's net.neoforged.neoforge.event.level.SleepFinishedTimeEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class SleepFinishedTimeEvent extends net.neoforged.bus.api.Event {
}

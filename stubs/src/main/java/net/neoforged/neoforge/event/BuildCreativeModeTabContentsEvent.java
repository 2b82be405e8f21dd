// Stand-in for NeoForge's net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}

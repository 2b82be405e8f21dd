// Stand-in for NeoForge's net.neoforged.neoforge.event.ItemAttributeModifierEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class ItemAttributeModifierEvent {
}

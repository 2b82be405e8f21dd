// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterRangeSelectItemModelPropertyEvent {
}

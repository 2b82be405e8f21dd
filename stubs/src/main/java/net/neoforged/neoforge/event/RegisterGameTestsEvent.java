// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterGameTestsEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class RegisterGameTestsEvent {
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent {
}

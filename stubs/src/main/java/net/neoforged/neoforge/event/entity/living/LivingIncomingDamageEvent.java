// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingIncomingDamageEvent {
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
}

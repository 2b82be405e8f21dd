// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityStruckByLightningEvent {
}

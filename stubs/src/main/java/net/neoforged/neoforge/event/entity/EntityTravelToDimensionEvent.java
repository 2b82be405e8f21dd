// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

public class EntityTravelToDimensionEvent {
}

// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapsUpdatedEvent: only what this project calls.
package net.neoforged.neoforge.registries.datamaps;

/**
 * Carries nothing here; NeoForge's event also gives the updated registry and the cause of the
 * update.
 */
public class DataMapsUpdatedEvent extends net.neoforged.bus.api.Event {
}

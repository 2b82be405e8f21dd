// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent: only what this project calls.
package net.neoforged.neoforge.event.entity;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus so mods set where their entity types may spawn. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public RegisterSpawnPlacementsEvent() { this(new java.util.LinkedHashMap<>()); }
    public Map<EntityType<?>, Placement> placements() { return placements; }
    /** How a registration meets one already made for the same type. */
    public enum Operation { OR, AND, REPLACE }

    /** One entity type's placement, heightmap and spawn rule. */
    public record Placement(SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<?> predicate) {
    }

    private final Map<EntityType<?>, Placement> placements;

    public RegisterSpawnPlacementsEvent(Map<EntityType<?>, Placement> placements) {
        this.placements = placements;
    }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // The operation is ignored: this stub always replaces, where NeoForge merges predicates
        // for OR and AND.
        placements.put(type, new Placement(placement, heightmap, predicate));
        SpawnPlacements.register(type, placement);
    }
}

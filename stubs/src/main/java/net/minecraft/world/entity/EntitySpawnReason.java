// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: only what this project calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    MOB_SUMMONED,
    JOCKEY,
    EVENT,
    CONVERSION,
    REINFORCEMENT,
    TRIGGERED,
    BUCKET,
    SPAWN_ITEM_USE,
    COMMAND,
    DISPENSER,
    PATROL,
    TRIAL_SPAWNER,
    LOAD,
    DIMENSION_TRAVEL;
    public static boolean ignoresLightRequirements(EntitySpawnReason reason) { return reason == SPAWNER || reason == TRIAL_SPAWNER || reason == BREEDING || reason == BUCKET || reason == SPAWN_ITEM_USE || reason == COMMAND || reason == DISPENSER || reason == MOB_SUMMONED || reason == TRIGGERED || reason == LOAD; }
}

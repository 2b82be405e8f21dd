// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: only what this project calls.
package net.minecraft.world.entity;

public class SpawnPlacements {
    @FunctionalInterface public interface SpawnPredicate<T extends net.minecraft.world.entity.Entity> { boolean test(EntityType<T> type, net.minecraft.world.level.ServerLevelAccessor level, EntitySpawnReason reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random); }
    /** Each entity type's placement, as registered through NeoForge's RegisterSpawnPlacementsEvent. */
    private static final java.util.Map<EntityType<?>, SpawnPlacementType> PLACEMENTS = new java.util.HashMap<>();
    /**
     * A second registration overwrites here; the game throws.
     */
    public static void register(EntityType<?> type, SpawnPlacementType placement) { PLACEMENTS.put(type, placement); }
    /** The type's placement, or no restrictions when none was registered. */
    public static SpawnPlacementType getPlacementType(EntityType<?> type) { return PLACEMENTS.getOrDefault(type, SpawnPlacementTypes.NO_RESTRICTIONS); }
}

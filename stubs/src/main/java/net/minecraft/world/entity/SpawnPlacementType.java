// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementType: only what this project calls.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
    /**
     * Accepts every position by default here; the game's method has no default.
     */
    default boolean isSpawnPositionOk(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, EntityType<?> type) { return true; }
}

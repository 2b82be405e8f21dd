// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: only what this project calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
    public static final SpawnPlacementType IN_WATER = new SpawnPlacementType() { @Override public boolean isSpawnPositionOk(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, EntityType<?> type) { return !level.getFluidState(pos).isEmpty(); } };
    public static final SpawnPlacementType NO_RESTRICTIONS = new SpawnPlacementType() { };
    /**
     * Accepts any non-air block below; the game also wants a spawnable floor.
     */
    public static final SpawnPlacementType ON_GROUND = new SpawnPlacementType() { @Override public boolean isSpawnPositionOk(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos, EntityType<?> type) { return !level.getBlockState(pos.below()).isAir(); } };
}

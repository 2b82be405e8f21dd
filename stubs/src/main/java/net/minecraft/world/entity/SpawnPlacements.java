// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements: only what this project calls.
package net.minecraft.world.entity;

public class SpawnPlacements {
    @FunctionalInterface public interface SpawnPredicate<T extends net.minecraft.world.entity.Entity> { boolean test(EntityType<T> type, net.minecraft.world.level.ServerLevelAccessor level, EntitySpawnReason reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random); }
}

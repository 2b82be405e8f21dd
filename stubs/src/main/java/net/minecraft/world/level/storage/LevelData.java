// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData: only what this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A level's saved state; here only where players respawn. */
public interface LevelData {
    default boolean isHardcore() { return false; }
    /** Where players respawn: the dimension, the block and the facing. */
    record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
        public net.minecraft.core.GlobalPos globalPos() {
            return net.minecraft.core.GlobalPos.of(dimension, pos);
        }

        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(dimension, pos, yaw, pitch);
        }
    }
}

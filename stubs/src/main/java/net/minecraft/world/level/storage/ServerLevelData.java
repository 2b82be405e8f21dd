// Stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: only what this project calls.
package net.minecraft.world.level.storage;

/** A level's saved state (time, weather, spawn); a marker in the stand-in. */
public interface ServerLevelData {
}

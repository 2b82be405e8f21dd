// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: only what this project calls.
package net.minecraft.world.level.storage;

/** The saved world's settings; the overworld's level data is what other levels derive from. */
public interface WorldData {
    ServerLevelData overworldData();

    boolean isDebugWorld();
}

// Stand-in for Minecraft's net.minecraft.world.level.storage.DerivedLevelData: only what this project calls.
package net.minecraft.world.level.storage;

/** Level data of a non-overworld level, read through from the overworld's. */
public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }
}

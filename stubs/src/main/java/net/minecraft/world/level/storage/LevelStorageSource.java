// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: only what this project calls.
package net.minecraft.world.level.storage;

/** Where worlds are saved; the stand-in saves nothing to disk. */
public class LevelStorageSource {

    /** An open world save. */
    public static class LevelStorageAccess {
    }
}

// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what this project calls.
package net.minecraft.server.level;

/** Loads and tracks a level's chunks; the stand-in has no background work. */
public class ChunkMap {
    public boolean hasWork() {
        return false;
    }
}

// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: only what this project calls.
package net.minecraft.server.level;

/**
 * The class is empty here, and none of the game's world-generation region is imitated.
 */
public class WorldGenRegion {
}

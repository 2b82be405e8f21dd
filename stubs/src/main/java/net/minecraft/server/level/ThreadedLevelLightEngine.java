// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine: only what this project calls.
package net.minecraft.server.level;

/** The server's light engine, working off the main thread in the game; the stand-in computes no light. */
public class ThreadedLevelLightEngine extends net.minecraft.world.level.lighting.LevelLightEngine {
}

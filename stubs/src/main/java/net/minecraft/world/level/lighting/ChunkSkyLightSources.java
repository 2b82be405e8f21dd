// Stand-in for Minecraft's net.minecraft.world.level.lighting.ChunkSkyLightSources: only what this project calls.
package net.minecraft.world.level.lighting;

public class ChunkSkyLightSources {
}

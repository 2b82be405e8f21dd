// Stand-in for Minecraft's net.minecraft.world.level.chunk.LightChunkGetter: only what this project calls.
package net.minecraft.world.level.chunk;

public class LightChunkGetter {
}

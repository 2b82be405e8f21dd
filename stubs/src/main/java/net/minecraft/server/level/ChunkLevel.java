// Stand-in for Minecraft's net.minecraft.server.level.ChunkLevel: only what this project calls.
package net.minecraft.server.level;

public class ChunkLevel {
}

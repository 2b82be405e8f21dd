// Stand-in for Minecraft's net.minecraft.world.level.entity.ChunkStatusUpdateListener: only what this project calls.
package net.minecraft.world.level.entity;

public class ChunkStatusUpdateListener {
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryStatus: only what this project calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryStatus {
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: only what this project calls.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType {
}

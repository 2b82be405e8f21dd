// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryStatus: only what this project calls.
package net.minecraft.world.entity.ai.memory;

/** What a brain is asked about a memory: holding a value, holding none, or having the memory at all. */
public enum MemoryStatus {
    VALUE_PRESENT, VALUE_ABSENT, REGISTERED
}

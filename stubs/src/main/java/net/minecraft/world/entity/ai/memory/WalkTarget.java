// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.WalkTarget: only what this project calls.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}

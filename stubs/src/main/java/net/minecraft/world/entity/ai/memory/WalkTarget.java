// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.WalkTarget: only what this project calls.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

/** Where a brain-driven mob walks, how fast, and how close counts as there. */
public record WalkTarget(BlockPos target, float speedModifier, int closeEnoughDist) {
}

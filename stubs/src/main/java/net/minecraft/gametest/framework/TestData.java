// Stand-in for Minecraft's net.minecraft.gametest.framework.TestData: only what this project calls.
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

/** A test's environment, structure, time limit, setup ticks, whether it must pass, and rotation. */
public record TestData<E>(E environment, Identifier structure, int maxTicks, int setupTicks, boolean required,
                          Rotation rotation) {
}

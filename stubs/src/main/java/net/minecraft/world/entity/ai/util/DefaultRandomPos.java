// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.DefaultRandomPos: only what this project calls.
package net.minecraft.world.entity.ai.util;

public class DefaultRandomPos {
}

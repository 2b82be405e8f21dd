// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape: only what this project calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}

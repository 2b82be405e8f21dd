// Stand-in for Minecraft's net.minecraft.world.level.block.Rotation: only what this project calls.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE
}

// Stand-in for Minecraft's net.minecraft.world.entity.Relative: only what this project calls.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA;
}

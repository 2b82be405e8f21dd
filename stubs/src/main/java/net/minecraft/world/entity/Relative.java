// Stand-in for Minecraft's net.minecraft.world.entity.Relative: only what this project calls.
package net.minecraft.world.entity;

public enum Relative {
    ;
}

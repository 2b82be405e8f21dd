// Stand-in for Minecraft's net.minecraft.world.level.block.entity.Hopper: only what this project calls.
package net.minecraft.world.level.block.entity;

/** Something that pulls items like a hopper, at a position in its level. */
public interface Hopper {
    double getLevelX();

    double getLevelY();

    double getLevelZ();
}

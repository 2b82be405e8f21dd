// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: only what this project calls.
package net.minecraft.world.entity;

public class PathfinderMob {
}

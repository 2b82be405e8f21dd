// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton: only what this project calls.
package net.minecraft.world.entity.monster.skeleton;

public class AbstractSkeleton {
}

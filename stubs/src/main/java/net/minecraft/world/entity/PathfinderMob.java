// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: only what this project calls.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
    /**
     * This no-argument constructor exists only in this stub.
     */
    protected PathfinderMob() { }
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) { super(type, level); }
}

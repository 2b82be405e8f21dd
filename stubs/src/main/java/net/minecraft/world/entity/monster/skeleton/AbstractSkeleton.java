// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton: only what this project calls.
package net.minecraft.world.entity.monster.skeleton;

public abstract class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster {
    protected AbstractSkeleton(net.minecraft.world.entity.EntityType<? extends AbstractSkeleton> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}

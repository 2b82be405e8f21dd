// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) { super(mob, level); }
}

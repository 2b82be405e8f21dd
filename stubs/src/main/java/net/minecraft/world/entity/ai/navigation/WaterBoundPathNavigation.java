// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) {
        super(mob, level);
    }
}

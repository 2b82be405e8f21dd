// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(net.minecraft.world.entity.Mob mob, net.minecraft.world.level.Level level) {
        super(mob, level);
    }
}

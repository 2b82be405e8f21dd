// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedBowAttackGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class RangedBowAttackGoal extends Goal {
    /**
     * Never starts in this stub; Minecraft's starts when the mob has a target and holds a bow.
     */
    @Override public boolean canUse() { return false; }
}

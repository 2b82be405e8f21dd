// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends Goal {
    public LookAtPlayerGoal(net.minecraft.world.entity.Mob mob, Class<? extends net.minecraft.world.entity.LivingEntity> lookAtType, float lookDistance) { setFlags(java.util.EnumSet.of(Flag.LOOK)); }
    /**
     * Never starts in this stub, unlike the game.
     */
    @Override public boolean canUse() { return false; }
}

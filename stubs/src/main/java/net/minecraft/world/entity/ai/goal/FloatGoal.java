// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
    public FloatGoal(net.minecraft.world.entity.Mob mob) {
        setFlags(java.util.EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // Never starts in this stub, unlike the game.
        return false;
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.TemptGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class TemptGoal extends Goal {
    public TemptGoal(net.minecraft.world.entity.PathfinderMob mob, double speed, java.util.function.Predicate<net.minecraft.world.item.ItemStack> items, boolean canScare) {
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // This is always false here, while Minecraft's fires for a nearby player holding a
        // matching item.
        return false;
    }
}

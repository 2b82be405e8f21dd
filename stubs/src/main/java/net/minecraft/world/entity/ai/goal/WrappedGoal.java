// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    public Goal getGoal() { return goal; }
    /**
     * Only canUse reaches the wrapped goal here; Minecraft's also passes start, stop and tick
     * through.
     */
    @Override public boolean canUse() { return goal.canUse(); }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }
    private final java.util.EnumSet<Flag> flags = java.util.EnumSet.noneOf(Flag.class);
    public abstract boolean canUse();
    public boolean canContinueToUse() { return canUse(); }
    public void start() { }
    public void stop() { }
    public void tick() { }
    public boolean requiresUpdateEveryTick() { return false; }
    public void setFlags(java.util.EnumSet<Flag> flags) { this.flags.clear(); this.flags.addAll(flags); }
    protected static int reducedTickDelay(int ticks) { return (ticks + 1) / 2; }
    protected int adjustedTickDelay(int ticks) { return requiresUpdateEveryTick() ? ticks : reducedTickDelay(ticks); }
}

// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: only what this project calls.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    private final java.util.Set<WrappedGoal> availableGoals = new java.util.LinkedHashSet<>();
    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    /**
     * Matching entries are only dropped here, while Minecraft's GoalSelector first stops any of
     * them that are running.
     */
    public void removeGoal(Goal goal) { availableGoals.removeIf(w -> w.getGoal() == goal); }
    public void removeAllGoals(java.util.function.Predicate<Goal> filter) { availableGoals.removeIf(w -> filter.test(w.getGoal())); }
    public java.util.Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
}

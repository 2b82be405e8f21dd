// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRuleTypeVisitor: only what this project calls.
package net.minecraft.world.level.gamerules;

/** Visits rules by their value type. */
public interface GameRuleTypeVisitor {
    default void visitBoolean(GameRule<Boolean> rule) {
    }

    default void visitInteger(GameRule<Integer> rule) {
    }

    /** How a rule hands itself to a visitor. */
    @FunctionalInterface
    interface VisitorCaller<T> {
        void call(GameRuleTypeVisitor visitor, GameRule<T> rule);
    }
}

// Stand-in for Minecraft's net.minecraft.gametest.framework.TestEnvironmentDefinition: only what this project calls.
package net.minecraft.gametest.framework;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRuleMap;

/** How a test's world is set up before it runs and restored after. */
public class TestEnvironmentDefinition<T> {
    /** Sets the level up before a test; answers what {@link #teardown} needs to put it back. The plain one changes nothing. */
    public T setup(net.minecraft.server.level.ServerLevel level) { return null; }

    /** Puts back what {@link #setup} changed, after the test. */
    public void teardown(net.minecraft.server.level.ServerLevel level, T saved) { }

    /** Several environments at once; none at all changes nothing. */
    public static class AllOf extends TestEnvironmentDefinition<Object> {
        private final List<?> definitions;

        public AllOf(TestEnvironmentDefinition<?>... definitions) {
            this.definitions = List.of(definitions);
        }

        public AllOf(List<?> definitions) {
            this.definitions = List.copyOf(definitions);
        }

        /** Each one set up in order; answers what each saved. */
        @SuppressWarnings("unchecked")
        @Override public Object setup(net.minecraft.server.level.ServerLevel level) {
            List<Object> saved = new java.util.ArrayList<>();
            for (Object d : definitions) saved.add(((TestEnvironmentDefinition<Object>) d).setup(level));
            return saved;
        }

        /** Each one put back, the last set up first. */
        @SuppressWarnings("unchecked")
        @Override public void teardown(net.minecraft.server.level.ServerLevel level, Object saved) {
            for (int i = definitions.size() - 1; i >= 0; i--) ((TestEnvironmentDefinition<Object>) definitions.get(i)).teardown(level, ((List<Object>) saved).get(i));
        }
    }

    /** Sets game rules for the test. */
    public static class SetGameRules extends TestEnvironmentDefinition<Object> {
        private final GameRuleMap rules;

        public SetGameRules(GameRuleMap rules) {
            this.rules = rules;
        }

        public GameRuleMap rules() {
            return rules;
        }

        /** Sets its rules on the level; answers the values they had. */
        @Override public Object setup(net.minecraft.server.level.ServerLevel level) {
            java.util.Map<net.minecraft.world.level.gamerules.GameRule<?>, Object> before = new java.util.LinkedHashMap<>();
            rules.values().forEach((rule, value) -> { before.put(rule, level.getGameRules().get(rule)); set(level, rule, value); });
            return before;
        }

        /** Gives its rules back the values they had. */
        @SuppressWarnings("unchecked")
        @Override public void teardown(net.minecraft.server.level.ServerLevel level, Object saved) {
            ((java.util.Map<net.minecraft.world.level.gamerules.GameRule<?>, Object>) saved).forEach((rule, value) -> set(level, rule, value));
        }

        @SuppressWarnings("unchecked")
        private static void set(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.gamerules.GameRule<?> rule, Object value) {
            level.getGameRules().set((net.minecraft.world.level.gamerules.GameRule<Object>) rule, value, level.getServer());
        }
    }

    /** Runs a function before the test and another after it. */
    public static class Functions extends TestEnvironmentDefinition<Object> {
        private final Optional<Identifier> setup;
        private final Optional<Identifier> teardown;

        /**
         * This stub only holds the two names; unlike Minecraft, it runs neither function before or
         * after the test.
         */
        public Functions(Optional<Identifier> setup, Optional<Identifier> teardown) {
            this.setup = setup;
            this.teardown = teardown;
        }

        public Optional<Identifier> setup() {
            return setup;
        }
    }
}

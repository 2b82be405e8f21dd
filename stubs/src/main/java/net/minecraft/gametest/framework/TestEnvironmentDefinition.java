// Stand-in for Minecraft's net.minecraft.gametest.framework.TestEnvironmentDefinition: only what this project calls.
package net.minecraft.gametest.framework;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRuleMap;

/** How a test's world is set up before it runs and restored after. */
public class TestEnvironmentDefinition<T> {

    /** Several environments at once; none at all changes nothing. */
    public static class AllOf extends TestEnvironmentDefinition<Object> {
        private final List<?> definitions;

        public AllOf(TestEnvironmentDefinition<?>... definitions) {
            this.definitions = List.of(definitions);
        }

        public AllOf(List<?> definitions) {
            this.definitions = List.copyOf(definitions);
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
    }

    /** Runs a function before the test and another after it. */
    public static class Functions extends TestEnvironmentDefinition<Object> {
        private final Optional<Identifier> setup;
        private final Optional<Identifier> teardown;

        public Functions(Optional<Identifier> setup, Optional<Identifier> teardown) {
            this.setup = setup;
            this.teardown = teardown;
        }

        public Optional<Identifier> setup() {
            return setup;
        }
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterGameTestsEvent: only what this project calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;

/** Fired on each mod bus: the mod registers its test environments and its tests. */
public class RegisterGameTestsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?>... definitions) { return registerEnvironment(id, definitions.length == 1 ? definitions[0] : new TestEnvironmentDefinition.AllOf(java.util.List.of(definitions))); }
    private final Map<Identifier, FunctionGameTestInstance> tests = new LinkedHashMap<>();

    public RegisterGameTestsEvent() {
    }

    /**
     * The id is ignored and nothing is registered here; a direct holder comes back, whereas
     * NeoForge registers the environment under the id.
     */
    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier id, TestEnvironmentDefinition<?> definition) {
        return Holder.direct(definition);
    }

    public void registerTest(Identifier id, FunctionGameTestInstance test) {
        tests.put(id, test);
    }

    public Map<Identifier, FunctionGameTestInstance> tests() {
        return tests;
    }
}

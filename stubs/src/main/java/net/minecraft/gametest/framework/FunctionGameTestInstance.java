// Stand-in for Minecraft's net.minecraft.gametest.framework.FunctionGameTestInstance: only what this project calls.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** A test that runs a registered test function. */
public class FunctionGameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
                                    TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.function = function;
        this.info = info;
    }

    public ResourceKey<Consumer<GameTestHelper>> function() {
        return function;
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return info;
    }

    /** Runs the test's function, found in the test function registry, on {@code helper}. */
    public void run(GameTestHelper helper) {
        net.minecraft.core.registries.BuiltInRegistries.lookup(net.minecraft.core.registries.Registries.TEST_FUNCTION).getValue(function.identifier()).accept(helper);
    }
}

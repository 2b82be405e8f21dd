/*
 * Registers the plane-interface game tests with NeoForge by name. A static map ties each test name
 * to its body in the sibling test classes. registerFunctions registers each body as a test
 * function, and registerTests registers one test instance per name that points back to the
 * function with the same id. All instances share one environment and the empty structure, and both
 * handlers register nothing when either benchmark flag is on.
 */
package com.melnevex.portals.gametest.plane;

import com.melnevex.core.perf.Bench;
import com.melnevex.portals.gametest.PlanetBench;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The plane-interface tests: each drives both worlds of a doorway and proves that what happens on
 * one side happens on the other.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class PlaneGameTests {
    /**
     * Namespace of every function and test id built by id().
     */
    static final String NAMESPACE = "melnevex_portals_plane";
    /**
     * Passed as the tick limit in each test's data.
     */
    static final int MAX_TICKS = 600;

    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * Linked, so registration follows the insertion order below.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = new LinkedHashMap<>();

    static {
        TESTS.put("inert_opening", PlaneRedstoneGameTests::inertOpening);
        TESTS.put("updates_cross", PlaneRedstoneGameTests::updatesCross);
        TESTS.put("redstone_crosses", PlaneRedstoneGameTests::redstoneCrosses);
        TESTS.put("comparator_reads_across", PlaneRedstoneGameTests::comparatorReadsAcross);
        TESTS.put("fluids_cross", PlaneFlowGameTests::fluidsCross);
        TESTS.put("containers_cross", PlaneFlowGameTests::containersCross);
        TESTS.put("explosions_cross", PlaneBlastGameTests::explosionsCross);
        TESTS.put("pistons_cross", PlanePistonGameTests::pistonsCross);
    }

    private PlaneGameTests() {}

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return; // benchmark runs skip the gametests
        // The id used here must match the function key built in registerTests, or the test
        // instance points at nothing.
        TESTS.forEach((name, test) ->
                event.register(Registries.TEST_FUNCTION, id(name), () -> test));
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return; // benchmark runs skip the gametests
        // Registered in code against the empty structure; the fixture builds each scene itself.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("server"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS.keySet()) {
            TestData<Holder<TestEnvironmentDefinition<?>>> data =
                    new TestData<>(environment, EMPTY_STRUCTURE, MAX_TICKS, 0, true, Rotation.NONE);
            // The function key comes from the same id(name) as in registerFunctions, so renaming
            // one side breaks the link.
            event.registerTest(
                    id(name), new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}

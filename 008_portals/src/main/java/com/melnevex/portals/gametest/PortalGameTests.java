/*
 * Registers two game tests in the melnevex_portals namespace and runs them on the server. One
 * checks that a void runtime dimension can be made, catalogued, loaded and deleted; the other
 * checks that a world maker makes, lists and deletes a planet. The TESTS map feeds both
 * registration events: registerFunctions binds each name to its test function, and registerTests
 * builds a test instance that points back at that function by the same identifier. Both events
 * return early on benchmark runs, so a benchmark run has neither functions nor tests.
 */
package com.melnevex.portals.gametest;

import com.melnevex.core.perf.Bench;
import com.melnevex.core.world.WorldMaker;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The portal mod's own game tests, in namespace {@code melnevex_portals}: runtime dimensions made,
 * loaded and deleted, and planets made through the world maker. The plane and light tests
 * register themselves ({@code PlaneGameTests}, {@code PortalLightGameTests}).
 */
public final class PortalGameTests {

    /**
     * Prefix for every identifier made here: test functions, tests, their environment and the
     * throwaway void dimension.
     */
    static final String NAMESPACE = "melnevex_portals";
    /**
     * Tick limit given to each test. Both tests do all their work in one call and then succeed, so
     * the limit only matters if a step hangs.
     */
    static final int MAX_TICKS = 200;

    /**
     * The tests place no blocks, so they use the empty structure.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");
    /**
     * A LinkedHashMap keeps the order the tests are put in. Both events walk the same map, so
     * every name gets both a function and a test.
     */
    private static final Map<String, Consumer<GameTestHelper>> TESTS = new LinkedHashMap<>();

    static {
        TESTS.put("runtime_dimension_lifecycle", PortalGameTests::runtimeDimensionLifecycle);
        TESTS.put("planet_made_by_world_maker", PortalGameTests::planetMadeByWorldMaker);
    }

    private PortalGameTests() {
    }

    /** Joins both registration events on the mod bus. */
    public static void install(IEventBus modBus) {
        modBus.addListener(PortalGameTests::registerFunctions);
        modBus.addListener(PortalGameTests::registerTests);
    }

    static void registerFunctions(RegisterEvent event) {
        // PlanetBench.enabled() is fixed when its class loads. This guard must match the one in
        // registerTests, or a test would point at a function that was never registered.
        if (PlanetBench.enabled() || Bench.ON) return; // benchmark runs skip the gametests
        TESTS.forEach((name, test) -> event.register(Registries.TEST_FUNCTION, id(name), () -> test));
    }

    static void registerTests(RegisterGameTestsEvent event) {
        if (PlanetBench.enabled() || Bench.ON) return; // benchmark runs skip the gametests
        // All tests share one environment. It is an AllOf with no members, so it adds no setup.
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("server"), new TestEnvironmentDefinition.AllOf());
        for (String name : TESTS.keySet()) {
            TestData<Holder<TestEnvironmentDefinition<?>>> data =
                    new TestData<>(environment, EMPTY_STRUCTURE, MAX_TICKS, 0, true, Rotation.NONE);
            // The ResourceKey is built from the same id(name) used in registerFunctions; this is
            // what links the test to its function.
            event.registerTest(id(name), new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)), data));
        }
    }

    /** A void dimension is made, recorded, found loaded, and deleted again. */
    static void runtimeDimensionLifecycle(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        RuntimeDimensionManager manager = PortalCommandHooks.manager();
        // A random suffix gives each run a fresh dimension id, so a dimension left over from an
        // earlier run cannot clash.
        Identifier id = Identifier.fromNamespaceAndPath(NAMESPACE,
                "gametest_void_" + UUID.randomUUID().toString().replace("-", ""));
        // computeIfAbsent creates the portal world data if the server has none yet, so the catalog
        // can be read straight away.
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        Optional<ServerLevel> made = manager.createAndRecord(server, new DimensionDefinition(id,
                PortalCommands.DEFAULT_TYPE, GeneratorSpec.voidWorld(id.hashCode()), data.catalog().allocateOrdinal()));
        helper.assertTrue(made.isPresent(), "the void dimension was not made");
        helper.assertTrue(data.catalog().contains(id), "the void dimension is not in the catalog");
        helper.assertTrue(manager.isLoaded(server, RuntimeDimensionManager.levelKey(id)), "the void dimension is not loaded");
        // delete returns a reason when it refuses; an empty Optional means the dimension is gone.
        Optional<String> refusal = manager.delete(server, id);
        helper.assertTrue(refusal.isEmpty(), "the void dimension was not deleted: " + refusal.orElse(""));
        helper.assertTrue(!data.catalog().contains(id), "the deleted dimension is still catalogued");
        helper.succeed();
    }

    /** The installed world maker makes a planet of the requested size, lists it, and it can be deleted. */
    static void planetMadeByWorldMaker(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // If no world maker is installed, the test makes its own PlanetWorlds, so it runs either
        // way.
        WorldMaker maker = WorldMaker.get().orElse(new PlanetWorlds());
        WorldMaker.Result<WorldMaker.World> made = maker.create(server,
                new WorldMaker.Request("gametest_planet", 4, "hills", "temperate", 50, 42L));
        helper.assertTrue(made.ok(), "the planet was not made: " + made.problem());
        WorldMaker.World world = made.value().orElseThrow();
        helper.assertTrue(world.size() == 4, "the planet is " + world.size() + " chunks, not 4");
        helper.assertTrue(maker.worlds(server).contains(world), "the planet is not listed");
        // The planet is deleted through the runtime dimension manager by its world id, which shows
        // that made planets are ordinary runtime dimensions.
        Optional<String> refusal = PortalCommandHooks.manager().delete(server, world.id());
        helper.assertTrue(refusal.isEmpty(), "the planet was not deleted: " + refusal.orElse(""));
        helper.succeed();
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(NAMESPACE, path);
    }
}

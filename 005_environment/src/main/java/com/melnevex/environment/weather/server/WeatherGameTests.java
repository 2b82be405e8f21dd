/*
 * Registers two NeoForge game tests and runs them against the weather model. The test bodies go
 * into a DeferredRegister of test functions in the static block, and install must be given the mod
 * bus so both that register and the test listener attach. The listener registers a test
 * environment with the storm-frequency rule at zero, then one test per function, keying each test
 * and its function by the same id. One test round-trips a stepped field snapshot through the
 * saved-data codec in JSON; the other places a storm in the test's level and checks what
 * WeatherService reports there.
 */
package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.ClimateSource;
import com.melnevex.environment.weather.model.LocalHours;
import com.melnevex.environment.weather.model.WeatherField;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Game tests of the weather plane: the saved field comes back bit for bit, and the level answers
 * core's local weather from its own field where it has one.
 */
public final class WeatherGameTests {

    private static final Identifier POOL = id("pool");
    private static final String SAVED = "weather_saved_round_trip";
    private static final String LOCAL = "weather_answers_core";

    /**
     * Holds the two test bodies; once install hooks it to the mod bus, these keys exist for the
     * tests that reference them by id.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

    static {
        // These names are the ids test() later uses for both the test and its function key, so the
        // two places must stay in sync.
        FUNCTIONS.register(SAVED, () -> WeatherGameTests::savedRoundTrip);
        FUNCTIONS.register(LOCAL, () -> WeatherGameTests::answersCore);
    }

    /** A small wet planet that needs no level. */
    private static final ClimateSource WET = new ClimateSource() {
        // Every texel is the same constant, so the climate input is uniform across the whole 1024
        // by 1024 grid.
        @Override public int width() { return 1024; }
        @Override public int depth() { return 1024; }
        @Override public boolean belts() { return true; }
        @Override public Texel texel(int x, int z) { return new Texel(0.8, false, 22, 20, 0, 0, 0.2); }
    };

    private WeatherGameTests() {}

    /** Registers the test functions and the tests on the mod bus. */
    public static void install(IEventBus modBus) {
        // Both calls are needed: the first hooks the function register to the bus, the second adds
        // the listener that registers the environment and tests.
        FUNCTIONS.register(modBus);
        modBus.addListener(WeatherGameTests::register);
    }

    private static void register(RegisterGameTestsEvent event) {
        // No natural storms, so only the weather a test places itself shows.
        Holder<TestEnvironmentDefinition<?>> calm = event.registerEnvironment(id("weather"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(WeatherRules.STORM_FREQUENCY, 0).build()));
        test(event, calm, SAVED);
        test(event, calm, LOCAL);
    }

    /**
     * The test id and its function key are both id(name), so a test finds its body only if name
     * was registered in the static block; POOL names the structure the test runs in.
     */
    private static void test(RegisterGameTestsEvent event, Holder<TestEnvironmentDefinition<?>> environment, String name) {
        event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData<>(environment, POOL, 100, 0, true, Rotation.NONE)));
    }

    /** A stepped field, written as the saved data writes it and read back, is the same field. */
    private static void savedRoundTrip(GameTestHelper helper) {
        // The fractional spawn coordinates 200.25 and 300.75 check that doubles survive the JSON
        // trip without rounding.
        WeatherField field = WeatherField.create(99L, WET, LocalHours.fixed(14), 1.0);
        field.spawn(CellKind.SQUALL, 200.25, 300.75, 0.7, 4000, true);
        field.hold(500, 500, 128, 2000);
        // Ten steps mean the snapshot comes from a field that has run, not only from a freshly
        // created one.
        for (int i = 0; i < 10; i++) field.step(1.0, 1.0, LocalHours.fixed(14));
        WeatherField.Snapshot saved = field.snapshot();
        // Encoding uses the same SNAPSHOT codec as the saved data, targeting JSON; getOrThrow
        // turns a codec error in either direction into a test failure.
        JsonElement json = WeatherSavedData.SNAPSHOT.encodeStart(JsonOps.INSTANCE, saved).getOrThrow();
        WeatherField.Snapshot back = WeatherSavedData.SNAPSHOT.parse(JsonOps.INSTANCE, json).getOrThrow();
        // Scalars are compared with ==, so even a last-bit change in drift fails; the arrays go
        // through Arrays.equals because array equals is identity.
        helper.assertTrue(back.clock() == saved.clock() && back.drift() == saved.drift()
                && back.steps() == saved.steps() && back.nextId() == saved.nextId(), "the clock came back changed");
        helper.assertTrue(back.cells().equals(saved.cells()), "the cells came back changed");
        helper.assertTrue(back.holds().equals(saved.holds()), "the holds came back changed");
        helper.assertTrue(Arrays.equals(back.moisture(), saved.moisture())
                && Arrays.equals(back.instability(), saved.instability())
                && Arrays.equals(back.cloud(), saved.cloud()), "the climate came back changed");
        helper.succeed();
    }

    /**
     * Where the level has local weather, a storm placed over the test is what core reads there;
     * where it has none, core hears nothing from this mod and vanilla applies.
     */
    private static void answersCore(GameTestHelper helper) {
        // Runs in whichever level hosts the test, so both branches are real outcomes:
        // LocalWeathers.server returns null where the dimension has no local weather.
        var level = helper.getLevel();
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        PlanetWeather planet = LocalWeathers.server(level);
        if (planet == null) {
            helper.assertTrue(WeatherService.conditions(level, at.getX(), at.getZ()) == null,
                    "a level without local weather answered core");
            helper.succeed();
            return;
        }
        // The same dissolve call brackets the storm, once before it is placed and again after the
        // check, with changed() after each edit.
        planet.field().dissolve(at.getX(), at.getZ(), 400);
        // The +0.5 offsets put the storm's centre and the later query on the same point, the
        // middle of the block.
        Cell storm = planet.field().spawn(CellKind.THUNDERSTORM, at.getX() + 0.5, at.getZ() + 0.5, 0.95, 2000, true);
        // The radius is set directly after spawn, and reindex(32) and changed() both run before
        // the query, so the lookup works against the edited cell.
        storm.radius = 40;
        planet.field().state().reindex(32);
        planet.changed();
        LocalWeather.Conditions here = WeatherService.conditions(level, at.getX() + 0.5, at.getZ() + 0.5);
        // The read value goes into the message, so a failure shows what came back, null included.
        helper.assertTrue(here != null && here.wet(), "core does not read the storm overhead: " + here);
        planet.field().dissolve(at.getX(), at.getZ(), 400);
        planet.changed();
        helper.succeed();
    }

    /**
     * Uses the same namespace as the function register, so id(name) matches the keys registered in
     * the static block.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}

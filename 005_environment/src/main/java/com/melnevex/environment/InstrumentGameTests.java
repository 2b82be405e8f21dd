/*
 * Registers two game tests and runs them. The first runs in the ordinary test level: the forecast,
 * the radar and the drift must all read nothing, the barometer and vane messages must fall back to
 * their plain keys, the wind vane item and its recipe must be registered, and the strike log must
 * record one strike. The second needs the portals mod. It makes a planet by command, places a
 * thunderstorm and a shower in its weather field by hand, and checks radar, drift, forecast,
 * messages and the strike log against them. Functions are registered on RegisterEvent and tests on
 * RegisterGameTestsEvent under shared ids, so both handlers must agree on which tests exist.
 */
package com.melnevex.environment;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.core.perf.Bench;
import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.CellKind;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.PlanetWeather;
import com.melnevex.environment.weather.server.WeatherLightning;
import com.melnevex.environment.weather.server.WeatherRules;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.gamerules.GameRuleMap;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for the instruments: the wind vane's registration and recipe,
 * the readings in a level without local weather, the strike log, and a real
 * storm seen through the whole stack at once.
 */
@EventBusSubscriber(modid = MelneVexEnvironment.MOD_ID)
public final class InstrumentGameTests {
    /**
     * Used as the structure argument of every registered test's TestData.
     */
    private static final Identifier POOL = id("pool");
    /**
     * Each name serves as both the test function id and the test id, so registerFunctions and
     * registerTests must register it under the same name.
     */
    private static final String OFF = "instruments_off_the_planets";
    private static final String STORM = "instruments_read_a_storm";

    private InstrumentGameTests() {
    }

    /**
     * ModList.get() is checked for null before it is used. The storm test runs the portals mod's
     * planet and delete commands, so it exists only while that mod is loaded.
     */
    private static boolean portals() {
        return ModList.get() != null && ModList.get().isLoaded("melnevex_portals");
    }

    @SubscribeEvent
    static void registerFunctions(RegisterEvent event) {
        // When Bench.ON is set no functions are registered, and registerTests returns in the same
        // way, so no test is left pointing at a missing function.
        if (Bench.ON) return;
        event.register(Registries.TEST_FUNCTION, helper -> {
            helper.register(id(OFF), (Consumer<GameTestHelper>) InstrumentGameTests::offThePlanets);
            // Uses the same portals() condition as registerTests, so the storm function exists
            // exactly when its test does.
            if (portals()) helper.register(id(STORM), (Consumer<GameTestHelper>) InstrumentGameTests::readAStorm);
        });
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        if (Bench.ON) return;
        // One environment shared by both tests: time is frozen while weather advances, local
        // weather is on, storm frequency is zero, and the lightning rule is stored as the ordinal
        // of WARNED.
        var environment = event.registerEnvironment(id("instruments"),
                new TestEnvironmentDefinition.SetGameRules(new GameRuleMap.Builder()
                        .set(GameRules.ADVANCE_TIME, false)
                        .set(GameRules.ADVANCE_WEATHER, true)
                        .set(WeatherRules.LOCAL_WEATHER, true)
                        .set(WeatherRules.STORM_FREQUENCY, 0)
                        .set(WeatherRules.LIGHTNING, WeatherRules.Lightning.WARNED.ordinal())
                        .build()));

        // Timeouts are in ticks. The storm test passes only after a 100-tick delayed deletion, so
        // its 2400 must leave room for that.
        test(event, environment, OFF, 100);
        if (portals()) test(event, environment, STORM, 2400); // 2 minutes
    }

    private static void test(RegisterGameTestsEvent event,
                             Holder<TestEnvironmentDefinition<?>> environment,
                             String name, int ticks) {
        // The function key and the test id are built from one name. Setup ticks are 0, the test is
        // required, and it is not rotated.
        event.registerTest(id(name), new FunctionGameTestInstance(
                ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                new TestData(environment, POOL, ticks, 0, true, Rotation.NONE)));
    }

    // ==================================================================
    // Wiring that needs no planet.

    private static void offThePlanets(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Converts (3, 2, 3), relative to the test structure, into world coordinates.
        BlockPos pos = helper.absolutePos(new BlockPos(3, 2, 3));
        // The test level has no local weather: nothing to read, see or drift.
        helper.assertTrue(InstrumentForecast.read(level, pos) == null,
                "the instruments found local weather in the test level");
        helper.assertTrue(WeatherInstruments.storms(level, pos.getX(), pos.getZ(), 1024).isEmpty(),
                "the radar sees storms in the test level");
        helper.assertTrue(WeatherInstruments.steering(level, pos.getX(), pos.getZ()) == null,
                "storms drift in the test level");

        // With a null report, the barometer message is the bare key, without the .local suffix
        // that the storm test expects under a report.
        String baro = key(InstrumentItem.message(Instrument.BAROMETER,
                Environment.read(level, pos), null));
        helper.assertTrue(baro.equals("message.melnevex_environment.barometer"),
                "the barometer says " + baro);

        // Without a report the vane reads no wind.
        String vane = key(InstrumentItem.message(Instrument.WIND_VANE,
                Environment.read(level, pos), null));
        helper.assertTrue(vane.equals("message.melnevex_environment.wind_vane.none"),
                "the vane says " + vane);

        // Checks that the registry entry under WindVane.ID is the very instance that
        // WindVane.item() returns.
        helper.assertTrue(BuiltInRegistries.ITEM.getValue(WindVane.ID) == WindVane.item(),
                "the wind vane is not registered as " + WindVane.ID);
        helper.assertTrue(WindVane.item().instrument() == Instrument.WIND_VANE,
                "the wind vane is not the WIND_VANE instrument");
        MinecraftServer server = level.getServer();
        // Expects the recipe under the same id as the item.
        helper.assertTrue(server.getRecipeManager()
                        .byKey(ResourceKey.create(Registries.RECIPE, WindVane.ID)).isPresent(),
                "no wind vane recipe");

        // The strike log needs no local weather to work.
        BlockPos bolt = helper.absolutePos(new BlockPos(1, 6, 5));
        // This strike uses VANILLA mode. The log must then hold exactly one strike around the
        // bolt's column centre and none around a point 300 blocks east, so the query is bounded by
        // position.
        WeatherLightning.strike(level, bolt, WeatherRules.Lightning.VANILLA, true);
        var heard = WeatherInstruments.strikes(level, bolt.getX() + 0.5, bolt.getZ() + 0.5,
                2, 20);
        helper.assertTrue(heard.size() == 1, "the lightning log has " + heard.size() + " strikes by the bolt");
        helper.assertTrue(WeatherInstruments.strikes(level,
                        bolt.getX() + 300, bolt.getZ(), 100, 20).isEmpty(),
                "a strike was heard 300 blocks off");
        helper.succeed();
    }

    // ==================================================================
    // A real storm, read through the whole stack at once.

    private static void readAStorm(GameTestHelper helper) {
        // The spec string goes unchanged to the portals mod's planet command. makePlanet then
        // picks out the new level by comparing level keys before and after.
        ServerLevel planet = makePlanet(helper, "wxinst", "64 flat temperate 0");
        MinecraftServer server = helper.getLevel().getServer();
        // Built once and run on both the failure path and the success path, so a failing assertion
        // does not leave the planet behind.
        Runnable delete = () -> server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(),
                "hardhoofportals delete " + planet.dimension().identifier());

        try {
            PlanetWeather weather = LocalWeathers.server(planet);
            helper.assertTrue(weather != null, "the planet has no local weather");
            WeatherField field = weather.field();

            // A clean sky and one thunderhead, so the readings below do not
            // depend on the planet's own weather.
            field.dissolve(0, 0, 0);
            field.hold(0, 0, 0, 1_000_000);
            // With the +0.5 offsets the storm sits on the centre of block (256, 256). The radar
            // readings below are taken from block-centre positions too.
            int x0 = 256, z0 = 256;
            Cell storm = field.spawn(CellKind.THUNDERSTORM, x0 + 0.5, z0 + 0.5, 0.95, 20_000, true);
            storm.radius = 20;
            storm.aspect = 1.0f;
            storm.thunder = 0.9f;
            // Runs after radius, aspect and thunder are set by hand and before any reading; the
            // same pair follows the shower spawn below.
            field.state().reindex(32);
            weather.changed();

            // The radar sees it from 60 blocks out, and not from 500.
            var seen = WeatherInstruments.storms(planet, x0 + 0.5, z0 + 60.5, 100);
            helper.assertTrue(seen.size() == 1, "the radar sees " + seen.size() + " storms 60 blocks from one");
            var s = seen.getFirst();
            // Offsets are measured from the reading point. From z0 + 60.5 the storm at z0 + 0.5
            // lies at dz = -60 and dx = 0, each within a tolerance of 1, and the thunder of 0.9
            // set above must read above 0.5.
            helper.assertTrue(s.kind().equals("thunderstorm") && Math.abs(s.dx()) < 1
                            && Math.abs(s.dz() + 60) < 1 && s.thunder() > 0.5f,
                    String.format(Locale.ROOT, "the radar sees a %s at %.1f, %.1f thundering %.2f",
                            s.kind(), s.dx(), s.dz(), s.thunder()));
            // The same range argument of 100 must see nothing 500 blocks away.
            helper.assertTrue(WeatherInstruments.storms(planet, x0, z0 + 500, 100).isEmpty(),
                    "the radar sees the storm from 500 blocks");

            // Storms drift over the planet.
            var steering = WeatherInstruments.steering(planet, x0, z0);
            helper.assertTrue(steering != null && Math.hypot(steering.vx(), steering.vz()) > 0,
                    "no drift over the planet: " + steering);

            // Under the storm.
            BlockPos under = top(planet, x0, z0).above(2);
            // read samples at the block centre, which here is the storm centre (256.5, 256.5). A
            // wet sample with thunder of 0.9, which is at least 0.5, takes the forecast's
            // STORM_HERE branch before any look-ahead matters.
            var report = InstrumentForecast.read(planet, under);
            helper.assertTrue(report != null && report.outlook() == InstrumentForecast.Outlook.STORM_HERE,
                    "under the storm the barometer says "
                            + (report == null ? null : report.outlook()));
            // With a report present, the barometer key gains .local. The vane must give some
            // wind_vane key other than .none, unlike in the test level.
            String baro = key(InstrumentItem.message(Instrument.BAROMETER,
                    Environment.read(planet, under), report));
            helper.assertTrue(baro.equals("message.melnevex_environment.barometer.local"),
                    "the barometer says " + baro);
            String vane = key(InstrumentItem.message(Instrument.WIND_VANE,
                    Environment.read(planet, under), report));
            helper.assertTrue(vane.startsWith("message.melnevex_environment.wind_vane")
                            && !vane.endsWith(".none"),
                    "the vane says " + vane);

            // Away from the storm, a shower placed upwind where the drift
            // brings it within the look-ahead: coming, not here.
            int qx = x0 + 700;
            // 700 blocks east, well clear of the storm's radius of 20; drift is read again here
            // because it may differ from the drift at the storm.
            var there = WeatherInstruments.steering(planet, qx, z0);
            double speed = Math.hypot(there.vx(), there.vz());
            // 2750 ticks is a sampling step (22 × 125) inside the 3000-tick look-ahead. back
            // converts it to blocks. Requiring at least 36 blocks means a drift of at least about
            // 0.0131 blocks a tick.
            double back = speed * 2750;
            helper.assertTrue(back >= 36, String.format(Locale.ROOT,
                    "storms drift %.4f blocks a tick here: too slow to come within three hours", speed));

            // Subtracting drift × 2750 matches the forecast's look, which samples x - vx·t, so at
            // t = 2750 the sample lands on the shower's centre.
            Cell shower = field.spawn(CellKind.SHOWER, qx + 0.5 - there.vx() * 2750,
                    z0 + 0.5 - there.vz() * 2750, 0.9, 20_000, true);
            shower.radius = 10;
            shower.aspect = 1.0f;
            field.state().reindex(32);
            weather.changed();
            BlockPos dry = top(planet, qx, z0).above(2);
            var now = LocalWeather.of(planet, dry);
            // The spot must still be dry, or the forecast would take its wet branch and never
            // report rain coming.
            helper.assertTrue(now != null && !now.wet(), "the place downwind of the shower is already wet");
            var coming = InstrumentForecast.read(planet, dry);
            // Both outcomes pass: RAIN_SOON if the first wet sample comes within 1000 ticks,
            // RAIN_LATER if it comes within 3000. The shower's thunder is never set, so
            // THUNDER_SOON is not expected.
            helper.assertTrue(coming != null && Set.of(
                            InstrumentForecast.Outlook.RAIN_SOON, InstrumentForecast.Outlook.RAIN_LATER)
                            .contains(coming.outlook()),
                    "downwind of a shower the barometer says "
                            + (coming == null ? null : coming.outlook()));

            // A strike near the storm is heard by it.
            BlockPos strike = top(planet, x0 + 30, z0);
            // The strike lands on the surface 30 blocks east of the storm in WARNED mode. The log,
            // queried around the storm centre, must give one strike whose x is the column centre
            // 256 + 30.5 = 286.5, within 0.01.
            WeatherLightning.strike(planet, strike, WeatherRules.Lightning.WARNED, true);
            var heard = WeatherInstruments.strikes(planet, x0 + 0.5, z0 + 0.5, 64, 20);
            helper.assertTrue(heard.size() == 1 && Math.abs(heard.getFirst().x() - (x0 + 30.5)) < 0.01,
                    "the lightning log by the storm: " + heard);
        } catch (RuntimeException | AssertionError e) {
            // Deletes the planet immediately on failure, then rethrows so the test still fails.
            delete.run();
            throw e;
        }

        // Delete the planet after a short delay, then pass.
        helper.runAfterDelay(100, () -> {
            // On success the planet is deleted 100 ticks later, well inside the 2400-tick timeout,
            // and the test passes after that.
            delete.run();
            helper.succeed();
        });
    }

    // ==================================================================

    private static String key(Component c) {
        // Translatable components give their key. Any other component falls back to its rendered
        // text, which then appears in the assertion messages.
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString();
    }

    private static ServerLevel makePlanet(GameTestHelper helper, String name, String spec) {
        MinecraftServer server = helper.getLevel().getServer();
        // The keys are copied before the command runs, so only a level the command added, whose
        // path starts with the name, can be returned. If none matches, the test fails with an
        // assertion.
        Set<ResourceKey<Level>> before = new HashSet<>(server.levelKeys());
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(),
                "hardhoofportals planet " + name + " " + spec);
        for (ServerLevel l : server.getAllLevels()) {
            if (!before.contains(l.dimension()) && l.dimension().identifier().getPath().startsWith(name)) return l;
        }
        throw helper.assertionException(Component.literal("the planet command made no planet " + name));
    }

    private static BlockPos top(ServerLevel level, int x, int z) {
        // Loads the chunk first (block coordinates shifted right by 4 give chunk coordinates), so
        // the heightmap reads terrain that actually exists.
        level.getChunk(x >> 4, z >> 4);
        // The MOTION_BLOCKING height is the first position above the top motion-blocking block;
        // callers add two more blocks to stand above it.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MelneVexEnvironment.MOD_ID, path);
    }
}

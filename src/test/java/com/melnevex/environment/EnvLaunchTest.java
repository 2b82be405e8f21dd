/*
 * Starts the common side through the launcher in each test and checks the mod on a live server. It
 * covers what the mod registers: entry objects, game rules, diving items and game tests. It also
 * checks what players meet: the weather commands' answer where a level has no local weather, the
 * messages of instrument use, periodic readings and the body's hypoxia reaching the condition
 * board. The body game tests run at separate spots. Tests that change shared state (a registered
 * environment modifier, the held item, the player's body) undo it before they end.
 */
package com.melnevex.environment;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.GameTestRun;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.body.BodyKinds;
import com.melnevex.environment.body.BodyProvider;
import com.melnevex.environment.body.BodySystem;
import com.melnevex.environment.dive.Diving;
import com.melnevex.environment.weather.server.WeatherRules;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The environment mod from the launcher's start: its entries, commands, items, readings and body. */
class EnvLaunchTest {

    static Launcher launcher() {
        // false starts the common side without a client.
        return Launcher.start(false);
    }

    /**
     * Translatable messages are matched by their key and any other message by its rendered text,
     * so one prefix check works for both.
     */
    static boolean says(List<Component> messages, String keyPrefix) {
        return messages.stream().anyMatch(c -> (c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString())
                .startsWith(keyPrefix));
    }

    @Test
    void bothCommonEntriesLoadWithoutProblems() {
        Launcher launcher = launcher();
        List<Object> entries = launcher.instances(MelneVexEnvironment.MOD_ID);
        assertTrue(entries.stream().anyMatch(o -> o instanceof MelneVexEnvironment));
        assertTrue(entries.stream().anyMatch(o -> o instanceof Diving));
        // A problem naming the mod's TOML file is tolerated; any other problem mentioning
        // "environment" fails the test, and the full list is printed with the failure.
        assertTrue(launcher.problems().stream().noneMatch(p -> p.contains("environment") && !p.contains("neoforge.mods.toml")),
                launcher.problems().toString());
    }

    @Test
    void weatherCommandsAnswerWhereTheLevelHasNoLocalWeather() {
        Launcher launcher = launcher();
        // The default overworld has no local weather, so every verb, including the radius form
        // "list 64", must answer with the not_local key.
        for (String verb : List.of("list", "list 64", "spawn shower", "clear all", "forecast")) {
            assertTrue(launcher.run("/melnevex weather " + verb).contains("commands.melnevex_environment.weather.not_local"), verb);
        }
    }

    @Test
    void eachInstrumentReadsThePlayersEyes() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        // Copied into an ArrayList because the stream's list is unmodifiable and the wind vane is
        // added after it.
        List<Item> instruments = new java.util.ArrayList<>(EnvironmentContent.instruments().stream().map(d -> (Item) d.get()).toList());
        instruments.add(WindVane.item());
        for (Item item : instruments) {
            Instrument instrument = ((InstrumentItem) item).instrument();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            // Drains first, so only the messages caused by this use are checked.
            player.drainMessages();
            player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertTrue(says(player.drainMessages(), "message.melnevex_environment." + instrument.id()), instrument.id());
        }
        // Empties the hand so later tests do not start with the last instrument in it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void thePlayerIsReadEveryFewTicks() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        // Removes the stored reading, so its presence after one PERIOD of ticks proves a new read
        // took place.
        player.removeData(EnvironmentContent.READING.get());
        launcher.tick(PlayerReadings.PERIOD);
        assertTrue(player.getExistingData(EnvironmentContent.READING).isPresent());
    }

    @Test
    void thinAirBringsHypoxiaThatTheBodyReportsToTheConditionBoard() {
        Launcher launcher = launcher();
        ServerPlayer player = launcher.player();
        // The pressure at 5000 metres is converted to kPa, and the oxygen partial pressure is
        // derived from the same atm value.
        double atm = Physics.airPressureAtm(5000);
        Reading thin = new Reading(Reading.Medium.AIR, Physics.atmToKpa(atm), 0.0, Physics.atmToKpa(Physics.ppO2Atm(atm)),
                0.0, 5000, Reading.LightZone.NONE, false, 0.0, 0.0, Reading.Trend.STEADY);
        // The modifier ignores level and position and always returns the thin reading, so every
        // place the body samples looks like 5000 m.
        EnvironmentModifier pin = (level, pos, r) -> thin;
        EnvironmentModifier.register(pin);
        List<Identifier> reported = new java.util.ArrayList<>();
        try {
            // The body samples itself every SAMPLE_TICKS as the server ticks.
            long now = player.level().getGameTime();
            // Ten sample periods give the body several samples of the thin air.
            launcher.tick(BodySystem.SAMPLE_TICKS * 10);
            assertTrue(BodySystem.body(player).last().hypoxia().present());
            // The sink records every kind the provider reports; its put returns a bane condition
            // stamped with the current game time.
            new BodyProvider().collect(player, new ConditionProvider.Sink() {
                @Override
                public Condition put(Identifier kind, int stage, float severity, Component until, Origin origin) {
                    reported.add(kind);
                    return Condition.of(kind, Polarity.BANE, origin, now, -1).withStage(stage).withSeverity(severity);
                }

                @Override
                public void put(Condition condition) {
                    reported.add(condition.kind());
                }
            });
            assertTrue(reported.contains(BodyKinds.HYPOXIA), reported.toString());
        } finally {
            // Both cleanup calls run even when an assertion fails, so later tests read the
            // unmodified environment.
            EnvironmentModifier.unregister(pin);
            BodySystem.body(player).afterDeath();
        }
    }

    @Test
    void theFiveWeatherRulesAreRegistered() {
        launcher();
        // assertSame checks that the registry holds the very constants of WeatherRules, not equal
        // copies.
        var rules = BuiltInRegistries.lookup(Registries.GAME_RULE);
        assertSame(WeatherRules.LOCAL_WEATHER, rules.getValue(id("local_weather")));
        assertSame(WeatherRules.LIGHTNING, rules.getValue(id("lightning")));
        assertSame(WeatherRules.BLIZZARD_SNOW_DEPTH, rules.getValue(id("blizzard_snow_depth")));
        assertSame(WeatherRules.STORM_FREQUENCY, rules.getValue(id("storm_frequency")));
        assertSame(WeatherRules.WEATHER_SPEED, rules.getValue(id("weather_speed")));
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MelneVexEnvironment.MOD_ID, path);
    }

    @Test
    void theDivingKitIsRegistered() {
        launcher();
        for (var item : Diving.items()) {
            assertEquals("melnevex_environment", BuiltInRegistries.ITEM.getKey(item.get()).getNamespace());
        }
        ItemStack computer = new ItemStack(Diving.DIVE_COMPUTER.get());
        // The dive computer item carries the DIVE_COMPUTER instrument, which is how the instrument
        // test's use path finds it.
        assertEquals(Instrument.DIVE_COMPUTER, ((InstrumentItem) computer.getItem()).instrument());
    }

    @Test
    void everyGameTestIsRegistered() {
        Launcher launcher = launcher();
        for (String test : List.of("body_hypoxia_at_altitude", "instruments_off_the_planets", "environment_instruments_read",
                "weather_saved_round_trip", "weather_answers_core", "dive_prefilled_tanks", "dive_computer_stops")) {
            // Each id is looked up in the mod's namespace; the id is printed with a failure.
            assertTrue(launcher.gameTests().containsKey(Identifier.fromNamespaceAndPath("melnevex_environment", test)), test);
        }
    }

    @Test
    void theBodyGameTestsPass() {
        // x is raised by 100 before each use, so the five tests run at x = 6100 through 6500 and
        // do not overlap.
        int x = 6000;
        for (String test : List.of("body_hypoxia_at_altitude", "body_cold_water_hypothermia", "body_realistic_rule",
                "body_air_pocket", "body_mob_outside_tolerance")) {
            GameTestRun.run(launcher(), "melnevex_environment:" + test, new BlockPos(x += 100, 100, 5000));
        }
    }
}

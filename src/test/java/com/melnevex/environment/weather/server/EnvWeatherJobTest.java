package com.melnevex.environment.weather.server;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherView;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

/**
 * The local weather on a planet, from the launcher's start: attached to a level that carries the
 * weather holder (as the level mixin makes every level do), stepped, saved, answered to core, and
 * driven by the `/melnevex weather` commands and by vanilla's `/weather` through its mixin.
 */
class EnvWeatherJobTest {

    /** A level as the level mixin leaves it: carrying its weather view. */
    static final class PlanetLevel extends ServerLevel implements WeatherHolder {
        /**
         * Null until WeatherService.attach sets it.
         */
        private WeatherView weather;

        PlanetLevel(MinecraftServer server) {
            // A dimension key of the mod's own, apart from the vanilla levels.
            super(server, ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("melnevex_environment", "test_planet")));
        }

        @Override
        public WeatherView melnevex$weather() {
            return weather;
        }

        @Override
        public void melnevex$setWeather(WeatherView view) {
            this.weather = view;
        }
    }

    /** Runs the body with local weather attached to a planet level, then leaves core's planet facts as they were. */
    private static void onPlanet(Launcher launcher, ThrowingConsumer<PlanetLevel> body) throws Throwable {
        PlanetLevel level = new PlanetLevel(launcher.server());
        // The facts in place before, or null when none were installed.
        PlanetFacts before = PlanetFacts.installed().orElse(null);
        PlanetFacts.install(new PlanetFacts() {
            @Override
            public Column column(Level l, int x, int z) {
                // Columns pass through to the earlier facts; null when there were none.
                return before == null ? null : before.column(l, x, z);
            }

            @Override
            public Planet planet(Level l) {
                // Only this level is a 2048 by 2048 planet; any other level gets the earlier
                // answer.
                return l == level ? new Planet(2048, 2048, true) : before == null ? null : before.planet(l);
            }
        });
        try {
            WeatherService.attach(level);
            body.accept(level);
        } finally {
            // Detaches even when the body fails; the body may already have detached, so a second
            // detach must be harmless.
            WeatherService.detach(level, false);
            // Reinstalls the earlier facts, null included, so other tests see core as it was.
            PlanetFacts.install(before);
        }
    }

    @Test
    void aPlanetGetsLocalWeatherThatTheCommandsDrive() throws Throwable {
        Launcher launcher = Launcher.start(false);
        onPlanet(launcher, level -> {
            PlanetWeather planet = LocalWeathers.server(level);
            assertNotNull(planet, "no local weather on the planet");

            var dispatcher = launcher.server().getCommands().getDispatcher();
            // Standing at the centre of block (500, 500).
            CommandSourceStack here = launcher.player().createCommandSourceStack().withLevel(level).withPosition(new Vec3(500.5, 70, 500.5));
            // Cleared first, so list counts only what this test spawns.
            dispatcher.execute("melnevex weather clear all", here);
            assertEquals(0, dispatcher.execute("melnevex weather list", here));
            // Returns the new cell's id, used below to find it in the saved data.
            int id = dispatcher.execute("melnevex weather spawn thunderstorm 60 90 300", here);
            assertTrue(id > 0);
            assertEquals(1, dispatcher.execute("melnevex weather list 200", here));
            assertEquals(1, dispatcher.execute("melnevex weather forecast", here));
            // An unknown kind returns 0 and spawns nothing.
            assertEquals(0, dispatcher.execute("melnevex weather spawn tornado", here), "an unknown kind spawned");

            // Core reads the storm overhead.
            LocalWeather.Conditions storm = LocalWeather.of(level, 500.5, 500.5);
            assertTrue(storm != null && storm.wet() && storm.thunder() > 0.5f, String.valueOf(storm));

            // The field steps on its own beat and the saved data follows it.
            long clock = planet.state().clock;
            // Each WeatherService tick advances the clock by one, so 40 ticks add 40.
            for (int i = 0; i < 40; i++) WeatherService.tick(level);
            assertEquals(clock + 40, planet.state().clock);
            // computeIfAbsent returns the data already attached to the level, which must match the
            // live clock.
            var saved = level.getDataStorage().computeIfAbsent(WeatherSavedData.TYPE).snapshot();
            assertEquals(planet.state().clock, saved.clock());
            assertTrue(saved.cells().stream().anyMatch(c -> c.id() == id));

            // Paused by the gamerule and resumed, the field steps again.
            level.getGameRules().set(GameRules.ADVANCE_WEATHER, false, launcher.server());
            try {
                for (int i = 0; i < 40; i++) WeatherService.tick(level);
            } finally {
                level.getGameRules().set(GameRules.ADVANCE_WEATHER, true, launcher.server());
            }
            // The paused ticks must not move the clock.
            assertEquals(clock + 40, planet.state().clock);
            for (int i = 0; i < 40; i++) WeatherService.tick(level);
            assertEquals(clock + 80, planet.state().clock);

            assertEquals(1, dispatcher.execute("melnevex weather clear 200", here));
            assertEquals(0, dispatcher.execute("melnevex weather list 200", here));
            WeatherService.detach(level, false);
            // After detach the level has no view left.
            assertNull(LocalWeathers.view(level));
        });
    }

    /** Vanilla's set-clear/rain/thunder as the weather-command mixin wraps them: local weather first, vanilla where it has none. */
    @Test
    void vanillaWeatherAsksTheLocalWeatherFirst() throws Throwable {
        Launcher launcher = Launcher.start(false);
        // An array so the lambda can count the calls.
        int[] vanilla = {0};
        // Stands in for vanilla's handler; each call bumps the counter and returns the new count,
        // so the last assert expects 1.
        Operation<Integer> original = args -> ++vanilla[0];
        onPlanet(launcher, level -> {
            var dispatcher = launcher.server().getCommands().getDispatcher();
            CommandSourceStack here = launcher.player().createCommandSourceStack().withLevel(level).withPosition(new Vec3(500.5, 70, 500.5));
            dispatcher.execute("melnevex weather clear all", here);
            // The handler returns the duration it was given, here 300.
            assertEquals(300, weatherCommand("thunder", here, 300, original));
            LocalWeather.Conditions storm = LocalWeather.of(level, 500.5, 500.5);
            assertTrue(storm != null && storm.thunder() > 0.5f, String.valueOf(storm));
            // Vanilla's -1 (no duration given) comes back as it went in.
            assertEquals(-1, weatherCommand("clear", here, -1, original));
            assertEquals(0, dispatcher.execute("melnevex weather list 200", here));
            // On the planet the handler must never fall through to vanilla.
            assertEquals(0, vanilla[0], "vanilla's weather was set where local weather rules");
        });
        // Without local weather the command is vanilla's.
        assertEquals(1, weatherCommand("rain", launcher.player().createCommandSourceStack(), 600, original));
    }

    private static int weatherCommand(String verb, CommandSourceStack source, int time, Operation<Integer> original) throws Exception {
        // The mixin's handler is found by the name "melnevex$" plus the verb, so its name and
        // parameters must match exactly.
        Method handler = Class.forName("com.melnevex.environment.mixin.weather.WeatherCommandMixin")
                .getDeclaredMethod("melnevex$" + verb, CommandSourceStack.class, int.class, Operation.class);
        // The handler is not public, so access must be opened.
        handler.setAccessible(true);
        // A null receiver: the handler is static.
        return (int) handler.invoke(null, source, time, original);
    }
}

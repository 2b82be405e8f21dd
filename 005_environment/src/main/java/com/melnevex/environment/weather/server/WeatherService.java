package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.Seeded;
import com.melnevex.environment.weather.model.WeatherField;
import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.net.WeatherPayloads;
import com.melnevex.environment.weather.net.WeatherSync;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Lifecycle of the local weather across dimensions: attach the per-world field when a level that could have local weather
 * loads, maintain it on the tick, detach when the dimension stops being climate driven, and sync the player.
 */
public final class WeatherService {
    /**
     * How often, in ticks, an inert world is checked for weather it should now have.
     */
    private static final int CHECK_TICKS = 100;

    private WeatherService() { }

    /**
     * Registers the weather listeners, payloads and providers.
     */
    public static void init(IEventBus modBus) {
        WeatherRules.register(modBus);
        modBus.addListener(WeatherPayloads::register);
        LocalWeather.install(WeatherService::conditions);
        LocalWeatherLayers.install();

        NeoForge.EVENT_BUS.addListener((LevelEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                attach(level);
            }
        });
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                detach(level, false);
            }
        });
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Pre event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                tick(level);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                WeatherSync.hello(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                WeatherSync.hello(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                WeatherSync.hello(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> WeatherCommands.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(WeatherLightning::onStruck);
    }

    /**
     * The conditions provider handed to {@link LocalWeather}: the field's reading at a point while the local
     * model owns the dimension here, {@code null} otherwise so vanilla applies.
     */
    static LocalWeather.@Nullable Conditions conditions(Level level, double x, double z) {
        WeatherView view = LocalWeathers.view(level);
        if (view == null || !view.columns().onOwner()) return null;
        Sample s = view.sample(x, z);
        return new LocalWeather.Conditions(
                s.precipitation(), s.thunder(),
                s.wind(), s.windX(), s.windZ(), s.cloud(), s.pressure(),
                view.tendency(x, z));
    }

    /**
     * The generator seed of one dimension, derived from the world seed and the dimension id.
     */
    public static long seed(ServerLevel level) {
        return Seeded.hash(level.getSeed(), level.dimension().identifier().toString().hashCode());
    }

    /**
     * Build and install the weather for one dimension, when it has any. Idempotent: an already equipped level is left
     * alone.
     */
    public static void attach(ServerLevel level) {
        // The null check on the view makes repeated Load events and the periodic rescan in tick
        // harmless; a second field would replace the first and lose its saved state.
        if (LocalWeathers.view(level) != null || !(level instanceof WeatherHolder)) return;
        // Both checks run before any saved data is touched, so a dimension without weather or with
        // local weather turned off never creates a WeatherSavedData entry.
        if (!level.canHaveWeather() || !WeatherRules.local(level)) return;
        PlanetFacts.Planet planet = PlanetFacts.planetOf(level);
        // A level with no planet gets no field; tick keeps rescanning it every CHECK_TICKS, so it
        // can still attach later once a planet is known.
        if (planet == null) return;

        long start = System.nanoTime();
        WeatherSavedData data = level.getDataStorage().computeIfAbsent(WeatherSavedData.TYPE);
        long seed = seed(level);
        PlanetClimate climate = new PlanetClimate(level, planet);
        double speed = WeatherRules.speed(level);
        double frequency = WeatherRules.frequency(level);
        boolean advancing = WeatherRules.advancing(level);
        long now = level.getGameTime();

        WeatherField field;
        long gap = 0;
        var saved = data.loaded();
        // A saved field is restored and then advanced by the game time that passed since its last
        // recorded step; a new field starts its hour clock at 300.
        if (saved != null) {
            field = WeatherField.restore(seed, climate, saved, WeatherHours.of(level, saved.clock()));
            // The gap is clamped at zero so a game time earlier than the saved one never runs the
            // field backwards. Example: saved at 12000, loaded at 12500, gap 500.
            gap = advancing ? Math.max(0, now - data.gameTime()) : 0; // time passing while frozen does not count
            if (gap > 0) field.catchUp(gap, speed, frequency, WeatherHours.of(level, field.state().clock + gap));
        } else {
            field = WeatherField.create(seed, climate, WeatherHours.of(level, 300), frequency);
        }

        // The rules and the frozen flag are set after restore or create, so the field always
        // matches the current gamerules, whatever state it was saved with.
        field.rules(speed, frequency);
        field.freeze(!advancing);
        data.attach(field, now);
        PlanetWeather weather = new PlanetWeather(level, field, data);
        // The view is published only after the field is built, caught up and marked changed, so
        // conditions() never reads a half-built field.
        weather.changed();
        ((WeatherHolder) level).melnevex$setWeather(weather);
        // The vanilla rain and thunder levels are zeroed so leftover global weather does not show
        // on top of the local model.
        calm(level);
        // Players already in the dimension are synced again, since their hello ran before the
        // field existed.
        WeatherSync.helloAll(level);
        MelneVexEnvironment.LOGGER.info("Hard Hoof: local weather on {} ({} x {} blocks, {} cells, {} systems, {} ticks caught up, {} ms)",
                level.dimension().identifier(), planet.width(), planet.depth(),
                field.state().cells().size(), field.state().systems().size(), gap, (System.nanoTime() - start) / 1_000_000L);
    }

    /**
     * Tear down the local weather of one dimension, handing it back to vanilla.
     */
    public static void detach(ServerLevel level, boolean tell) {
        // Detaching a level that has no weather does nothing, so the Unload path and a gamerule
        // change are both safe to call repeatedly.
        if (LocalWeathers.server(level) == null) return;
        ((WeatherHolder) level).melnevex$setWeather(null);
        if (tell) WeatherSync.helloAll(level);
    }

    /**
     * The per-dimension tick: step the field on its own beat, follow the gamerules, run lightning and sync,
     * and rescan inert worlds occasionally.
     */
    static void tick(ServerLevel level) {
        PlanetWeather planet = LocalWeathers.server(level);
        if (planet == null) {
            // Inert worlds are checked only once every CHECK_TICKS game ticks, since attach builds
            // a whole field.
            if (level.getGameTime() % CHECK_TICKS == 0 && WeatherRules.local(level)) attach(level);
            return;
        }
        if (!WeatherRules.local(level)) {
            detach(level, true);
            return;
        }
        // /tick freeze holds the field too
        if (!level.tickRateManager().runsNormally()) return;

        double speed = WeatherRules.speed(level);
        double frequency = WeatherRules.frequency(level);
        WeatherField field = planet.field;
        if (!WeatherRules.advancing(level)) {
            // not advancing is a pause, not a reset: the field is frozen where it stands
            field.freeze(true);
            field.rules(speed, frequency);
            // While paused, the saved game time still moves forward every 20 ticks, so the pause
            // is not counted as catch-up time on the next load.
            if (++planet.sinceStep >= WeatherField.STEP) {
                planet.sinceStep = 0;
                planet.data.stepped(level.getGameTime());
            }
        } else if (++planet.sinceStep >= WeatherField.STEP) {
            planet.sinceStep = 0;
            // The field steps once every 20 ticks and its clock moves forward 20 per step, in time
            // with the ticks that went by.
            field.freeze(false);
            field.step(speed, frequency, WeatherHours.of(level, field.state().clock + WeatherField.STEP));
            planet.changed();
            planet.data.stepped(level.getGameTime());
        }
        WeatherLightning.tick(level, planet);
        WeatherSync.tick(planet);
    }

    private static void calm(ServerLevel level) {
        level.rainLevel = 0.0F;
        level.oRainLevel = 0.0F;
        level.thunderLevel = 0.0F;
        level.oThunderLevel = 0.0F;
    }
}

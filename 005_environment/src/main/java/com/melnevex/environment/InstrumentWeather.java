package com.melnevex.environment;

import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.Periodic;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.LocalWeathers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jspecify.annotations.Nullable;

/**
 * Serves the instruments'
 * {@linkplain com.melnevex.core.environment.WeatherInstruments.Radar radar} from the weather
 * simulation: nearby storms and the steering wind, answered only where the level's weather
 * {@linkplain WeatherView view} is on its owner.
 */
@EventBusSubscriber(modid = "melnevex_environment")
public final class InstrumentWeather implements WeatherInstruments.Radar {

    private InstrumentWeather() {}

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        // Installed at common setup, so radar queries made before then do not reach this class.
        WeatherInstruments.install(new InstrumentWeather());
    }

    /** The level's weather view, or null when there is none or it is not on its owner. */
    private static @Nullable WeatherView view(Level level) {
        WeatherView view = LocalWeathers.view(level);
        // A view whose columns are not on their owner gives null, so storms and steering answer as
        // if there were no weather.
        return view != null && view.columns().onOwner() ? view : null;
    }

    @Override
    public List<WeatherInstruments.Storm> storms(Level level, double x, double z, double radius) {
        WeatherView view = view(level);
        if (view == null) {
            return List.of();
        }
        WeatherState state = view.state();
        // A frozen simulation reports still air.
        double speed = state.frozen ? 0 : state.speed;
        List<WeatherInstruments.Storm> out = new ArrayList<>();
        for (Cell cell : state.cells()) {
            // Periodic.delta gives the shortest offset across the wrapping world, so a cell just
            // past the far edge still counts as near.
            double dx = Periodic.delta(cell.x - x, state.width);
            double dz = Periodic.delta(cell.z - z, state.depth);
            // Skip cells whose nearest edge, with some slack, lies beyond the radius.
            float length = cell.radius * Math.max(1f, cell.aspect);
            // The 24-block slack keeps a cell whose edge lies just past the radius; at distance
            // 300, length 200 and radius 70, the result is 76 over 70, so the cell is skipped.
            if (Math.hypot(dx, dz) - length - 24.0 > radius) {
                continue;
            }
            // Skip cells that barely rain.
            float rain = (float) cell.intensity();
            // The cut-off for barely raining is intensity 0.01 or below.
            if (rain <= 0.01f) {
                continue;
            }
            out.add(new WeatherInstruments.Storm(cell.id, cell.kind.id(),
                cell.stage().name().toLowerCase(Locale.ROOT),
                dx, dz, cell.radius, length, cell.angle, rain,
                (float) (cell.thunder * cell.maturity()), cell.vx * speed, cell.vz * speed));
        }
        // Results come nearest first, ordered by Storm's distance.
        out.sort(Comparator.comparingDouble(WeatherInstruments.Storm::distance));
        return out;
    }

    @Override
    public WeatherInstruments.@Nullable Steering steering(Level level, double x, double z) {
        WeatherView view = view(level);
        if (view == null) {
            return null;
        }
        WeatherState state = view.state();
        double[] v = new double[2];
        // Steering writes the wind into v: v[0] and v[1] are then scaled by speed.
        state.winds.steering(z, state.clock, v);
        double speed = state.frozen ? 0 : state.speed;
        return new WeatherInstruments.Steering(v[0] * speed, v[1] * speed, state.winds.north(z));
    }
}

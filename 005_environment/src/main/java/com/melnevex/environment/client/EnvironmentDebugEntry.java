/*
 * Adds two debug-screen lines about the local weather at the camera, read from the weather view of
 * the client level. When that level has no view, a single "off" line is shown instead.
 */
package com.melnevex.environment.client;

import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.LocalWeathers;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * The debug-screen line of the local weather at the camera: precipitation, thunder, wind, cloud,
 * pressure and its tendency, and the cells and systems the client mirrors.
 */
final class EnvironmentDebugEntry implements DebugScreenEntry {

    @Override
    public void display(DebugScreenDisplayer displayer, @Nullable Level level,
                        @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        // No lines at all while there is no client level or camera entity.
        if (mc.level == null || camera == null) return;
        WeatherView view = LocalWeathers.view(mc.level);
        if (view == null) {
            displayer.addLine("Local weather: off");
            return;
        }
        // Sampled at the camera's x and z only, so height does not change the reading.
        Sample s = view.sample(camera.getX(), camera.getZ());
        displayer.addLine(String.format(Locale.ROOT,
                "Local weather: rain %.2f thunder %.2f wind %.2f cloud %.2f",
                s.precipitation(), s.thunder(), s.wind(), s.cloud()));
        // Pressure and its tendency are multiplied by 1013.25 to print as hPa: a pressure of 1.0
        // shows as 1013.3, and a tendency of 0.001 as +1.01.
        displayer.addLine(String.format(Locale.ROOT,
                "Pressure %.1f hPa (%+.2f), %d cells, %d systems",
                s.pressure() * 1013.25, view.tendency(camera.getX(), camera.getZ()) * 1013.25,
                view.state().cells().size(), view.state().systems().size()));
    }
}

package com.melnevex.core.time;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.level.Level;

/**
 * The seam where a level's environment attribute system is built: core adds its own layers (the
 * nap bed) and runs every layer adder other mods installed, such as the local weather.
 */
public final class LocalTimeLayers {

    /**
     * Copy-on-write, so an adder installed while addLayers iterates doesn't break the loop; that
     * pass sees the list as it was.
     */
    private static final List<BiConsumer<EnvironmentAttributeSystem.Builder, Level>> WEATHER = new CopyOnWriteArrayList<>();

    private LocalTimeLayers() {}

    /** Adds a weather layer adder, run for every level built from now on. */
    public static void installWeather(BiConsumer<EnvironmentAttributeSystem.Builder, Level> adder) {
        WEATHER.add(adder);
    }

    /** Whether a weather layer adder is installed; it adds the builtin weather layers itself. */
    public static boolean addsWeather() {
        return !WEATHER.isEmpty();
    }

    /** Adds every layer to the system being built for {@code level}. */
    public static void addLayers(EnvironmentAttributeSystem.Builder builder, Level level) {
        // Installed adders run in installation order.
        for (BiConsumer<EnvironmentAttributeSystem.Builder, Level> adder : WEATHER) {
            adder.accept(builder, level);
        }
        // The nap bed layer always goes in after every installed adder, whether or not any is
        // installed.
        SleepRules.addNapBedLayer(builder, level);
    }
}

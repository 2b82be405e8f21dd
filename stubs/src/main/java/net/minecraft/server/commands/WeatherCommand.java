// Stand-in for Minecraft's net.minecraft.server.commands.WeatherCommand: only what this project calls.
package net.minecraft.server.commands;

import net.minecraft.commands.CommandSourceStack;

/** Vanilla's /weather: each form sets the weather for {@code time} ticks; the stand-in's only answer the time. */
public class WeatherCommand {
    private static int setClear(CommandSourceStack source, int time) {
        return time;
    }

    private static int setRain(CommandSourceStack source, int time) {
        return time;
    }

    private static int setThunder(CommandSourceStack source, int time) {
        return time;
    }
}

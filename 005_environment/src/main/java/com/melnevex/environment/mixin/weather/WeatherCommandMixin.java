package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.server.WeatherCommands;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.WeatherCommand;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Vanilla's /weather asks the local weather first: where it rules, the command acts on the storm
 * field around the caster; elsewhere (a null answer) vanilla sets the level-wide weather.
 */
@Mixin(WeatherCommand.class)
abstract class WeatherCommandMixin {
    /**
     * Wraps the whole vanilla method; the local weather answers first.
     */
    @WrapMethod(method = "setClear")
    private static int melnevex$clear(CommandSourceStack source, int time, Operation<Integer> original) {
        Integer local = WeatherCommands.clear(source, time);
        // Null means the local weather does not rule here; any other value, 0 included, is the
        // command's result and vanilla is skipped.
        return local != null ? local : original.call(source, time);
    }

    @WrapMethod(method = "setRain")
    private static int melnevex$rain(CommandSourceStack source, int time, Operation<Integer> original) {
        Integer local = WeatherCommands.rain(source, time);
        return local != null ? local : original.call(source, time);
    }

    @WrapMethod(method = "setThunder")
    private static int melnevex$thunder(CommandSourceStack source, int time, Operation<Integer> original) {
        Integer local = WeatherCommands.thunder(source, time);
        return local != null ? local : original.call(source, time);
    }
}

/*
 * Makes the monster spawn-darkness check ask whether it thunders at the spawn position instead of
 * across the whole level. The ServerLevel.isThundering call inside the static isDarkEnoughToSpawn
 * is wrapped, the position argument is captured, and LocalWeathers answers when it has a view for
 * the level.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The spawn guard's thunder answer is the storm's own column's.
 */
@Mixin(Monster.class)
abstract class MonsterWeatherMixin {
    @WrapOperation(
            method = "isDarkEnoughToSpawn",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;isThundering()Z"))
    private static boolean melnevex$thunderHere(ServerLevel level, Operation<Boolean> original,
                                                @Local(argsOnly = true) BlockPos pos) {
        WeatherView weather = LocalWeathers.view(level);
        // With no view the wrapped call runs, so levels without local weather keep vanilla
        // behaviour.
        return weather != null ? LocalWeathers.thundering(weather, pos) : original.call(level);
    }
}

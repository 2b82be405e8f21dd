/*
 * Makes the lightning rod's animateTick use thunder at the rod's position rather than the
 * level-wide thunder flag. The isThundering call is wrapped: when LocalWeathers has a view for the
 * level, its per-position thunder answer replaces the call; otherwise the original call runs
 * unchanged.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LightningRodBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The rod's animateTick asks whether it thunders at the rod's own position.
 */
@Mixin(LightningRodBlock.class)
abstract class LightningRodBlockWeatherMixin {
    @WrapOperation(
            method = "animateTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isThundering()Z"))
    private boolean melnevex$thunderHere(Level level, Operation<Boolean> original,
                                         @Local(argsOnly = true) BlockPos pos) {
        WeatherView weather = LocalWeathers.view(level);
        // A null view means the level has no local weather, so vanilla decides.
        return weather != null ? LocalWeathers.thundering(weather, pos) : original.call(level);
    }
}

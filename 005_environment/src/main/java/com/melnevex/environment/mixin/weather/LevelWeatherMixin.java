/*
 * Adds a nullable weather view slot to every Level through the WeatherHolder interface and routes
 * vanilla weather queries through it. The four HEAD injections replace isRaining, isThundering,
 * getRainLevel and getThunderLevel only when the stored view is a PlanetWeather; any other view,
 * or null, leaves vanilla's answer. The precipitationAt hook is looser: any non-null view decides
 * wetness from its column at the position's x and z, so a non-planet view still localises
 * precipitation.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.PlanetWeather;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds the level's weather view and answers the vanilla weather queries from it: raining,
 * thundering, rainLevel/thunderLevel, and the raining check inside precipitationAt.
 */
@Mixin(Level.class)
public abstract class LevelWeatherMixin implements WeatherHolder {
    /**
     * Set from outside through melnevex$setWeather and null until then, which keeps every hook
     * below on vanilla behaviour.
     */
    @Unique private @Nullable WeatherView melnevex$weather;

    @Override
    public @Nullable WeatherView melnevex$weather() {
        return melnevex$weather;
    }

    @Override
    public void melnevex$setWeather(@Nullable WeatherView weather) {
        this.melnevex$weather = weather;
    }

    @Inject(method = "isRaining", at = @At("HEAD"), cancellable = true)
    private void melnevex$rainingForSubject(CallbackInfoReturnable<Boolean> cir) {
        if (melnevex$weather instanceof PlanetWeather planet) {
            cir.setReturnValue(planet.raining());
        }
    }

    @Inject(method = "isThundering", at = @At("HEAD"), cancellable = true)
    private void melnevex$thunderingForSubject(CallbackInfoReturnable<Boolean> cir) {
        if (melnevex$weather instanceof PlanetWeather planet) {
            cir.setReturnValue(planet.thundering());
        }
    }

    /**
     * partialTicks is ignored: the planet's level is returned as is, with no interpolation between
     * ticks.
     */
    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void melnevex$rainLevelForSubject(float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (melnevex$weather instanceof PlanetWeather planet) {
            cir.setReturnValue(planet.rainLevel());
        }
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void melnevex$thunderLevelForSubject(float partialTicks, CallbackInfoReturnable<Float> cir) {
        if (melnevex$weather instanceof PlanetWeather planet) {
            cir.setReturnValue(planet.thunderLevel());
        }
    }

    /**
     * Only the isRaining call inside precipitationAt is swapped, and the position argument is
     * captured so the answer depends on the column rather than the level; the y coordinate is not
     * used.
     */
    @WrapOperation(
            method = "precipitationAt",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isRaining()Z"))
    private boolean melnevex$rainingHere(Level level, Operation<Boolean> original,
                                         @Local(argsOnly = true) BlockPos pos) {
        WeatherView weather = melnevex$weather;
        return weather != null ? weather.columns().wet(pos.getX(), pos.getZ()) : original.call(level);
    }
}

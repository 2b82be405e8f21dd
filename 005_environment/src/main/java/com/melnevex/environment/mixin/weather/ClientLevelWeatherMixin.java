package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.client.ClientWeather;
import com.melnevex.environment.weather.client.RainTicker;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side hooks that make precipitation, splashes and lightning flashes follow the local
 * weather instead of the level-wide weather.
 */
@Mixin(ClientLevel.class)
abstract class ClientLevelWeatherMixin {
    @Shadow
    private int skyFlashTime;

    /** Reports no precipitation where the local weather is dry. */
    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void melnevex$dryWhereTheMirrorIs(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        // A null view means the level has no local weather, and then vanilla's biome precipitation
        // is left alone.
        WeatherView weather = LocalWeathers.view((ClientLevel) (Object) this);
        if (weather != null && !LocalWeathers.wet(weather, pos)) {
            cir.setReturnValue(Biome.Precipitation.NONE);
        }
    }

    /**
     * The rain/snow splash and drip tick: when the local rain ticker handles it, the vanilla tick
     * stands down.
     */
    @Inject(method = "tickWeatherEffects", at = @At("HEAD"), cancellable = true)
    private void melnevex$localSplashes(CallbackInfo ci) {
        // RainTicker decides per tick. Vanilla splashes run only when it returns false.
        if (RainTicker.tick((ClientLevel) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * A new lightning flash is dropped when {@link ClientWeather#askFlash} takes it over.
     */
    @Inject(method = "setSkyFlashTime", at = @At("HEAD"), cancellable = true)
    private void melnevex$softFlash(int time, CallbackInfo ci) {
        // Only a flash that is brighter than the current one is offered for takeover. Fading
        // writes, where the time is at or below the current value, still reach vanilla.
        if (time > skyFlashTime && ClientWeather.askFlash((ClientLevel) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * The sky-light half of the flash, adjusted by {@link ClientWeather}.
     */
    @ModifyReturnValue(
            method = "lambda$addEnvironmentAttributeLayers$1(Ljava/lang/Float;I)Ljava/lang/Float;",
            at = @At("RETURN"))
    private Float melnevex$softFlashLight(Float skyFactor) {
        return ClientWeather.flashSkyLight((ClientLevel) (Object) this, skyFactor);
    }

    /**
     * The sky-colour half of the flash, adjusted by {@link ClientWeather}.
     */
    @ModifyReturnValue(
            method = "lambda$addEnvironmentAttributeLayers$0(Lorg/joml/Vector3fc;Lorg/joml/Vector3fc;I)Lorg/joml/Vector3fc;",
            at = @At("RETURN"))
    private Vector3fc melnevex$softFlashSky(Vector3fc skyColor) {
        return ClientWeather.flashSkyColour((ClientLevel) (Object) this, skyColor);
    }
}

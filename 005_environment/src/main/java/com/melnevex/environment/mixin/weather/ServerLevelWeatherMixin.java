package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.PlanetWeather;
import com.melnevex.environment.weather.server.WeatherLightning;
import com.melnevex.environment.weather.server.WeatherSnow;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-location weather on the server: lightning, precipitation and snow follow the planet's
 * local weather when the level has one.
 */
@Mixin(ServerLevel.class)
abstract class ServerLevelWeatherMixin {
    @Unique
    private ServerLevel melnevex$self() {
        return (ServerLevel) (Object)this;
    }

    /**
     * On a planet, the level-wide rain and thunder levels are zeroed and the rest of the cycle,
     * from the first oThunderLevel write on, is skipped.
     */
    @Inject(method = "advanceWeatherCycle", at = @At(value = "FIELD",
            target = "Lnet/minecraft/server/level/ServerLevel;oThunderLevel:F",
            opcode = 181, ordinal = 0), cancellable = true)
    private void melnevex$planetSkipsEasing(CallbackInfo ci) {
        ServerLevel self = melnevex$self();
        // Without planet weather, the vanilla cycle runs unchanged.
        if (LocalWeathers.server(self) == null) {
            return;
        }
        self.rainLevel = 0.0F;
        self.oRainLevel = 0.0F;
        self.thunderLevel = 0.0F;
        self.oThunderLevel = 0.0F;
        ci.cancel();
    }

    /** Lightning for the chunk comes from the local weather instead of vanilla's roll. */
    @Inject(method = "tickThunder", at = @At("HEAD"), cancellable = true)
    private void melnevex$localLightning(LevelChunk chunk, CallbackInfo ci) {
        ServerLevel self = melnevex$self();
        PlanetWeather planet = LocalWeathers.server(self);
        if (planet == null) {
            return;
        }
        // The vanilla lightning roll is replaced entirely, not added to.
        WeatherLightning.tickChunk(self, planet, chunk);
        ci.cancel();
    }

    @WrapOperation(method = "tickPrecipitation", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;isRaining()Z"))
    private boolean melnevex$precipitationHere(ServerLevel level, Operation<Boolean> original,
                                               @Local(argsOnly = true) BlockPos pos) {
        PlanetWeather planet = LocalWeathers.server(level);
        // Rain is decided per column, so ice and snow only form where the local column is wet.
        return planet != null ? planet.columns().wet(pos.getX(), pos.getZ()) : original.call(level);
    }

    /** The snow accumulation cap at this position, as decided by the local weather. */
    @WrapOperation(method = "tickPrecipitation", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/gamerules/GameRules;get(Lnet/minecraft/world/level/gamerules/GameRule;)Ljava/lang/Object;"))
    private Object melnevex$blizzardDepth(GameRules rules, GameRule<?> rule, Operation<Object> original,
                                          @Local(argsOnly = true) BlockPos pos) {
        // The original lookup always runs first. Only the snow-height rule with an Integer value
        // is adjusted, and every other rule passes through as is.
        Object value = original.call(rules, rule);
        if (rule == GameRules.MAX_SNOW_ACCUMULATION_HEIGHT && value instanceof Integer vanilla) {
            ServerLevel self = melnevex$self();
            PlanetWeather planet = LocalWeathers.server(self);
            // WeatherSnow receives the vanilla cap, so it can adjust that value rather than
            // replace it outright.
            return planet != null ? WeatherSnow.cap(self, planet, pos, vanilla) : value;
        }
        return value;
    }

    /** Lets the local weather settle snow after the vanilla precipitation tick. */
    @Inject(method = "tickPrecipitation", at = @At("TAIL"))
    private void melnevex$settle(BlockPos pos, CallbackInfo ci) {
        ServerLevel self = melnevex$self();
        PlanetWeather planet = LocalWeathers.server(self);
        if (planet != null) {
            WeatherSnow.settle(self, planet, pos);
        }
    }

    /** Extra snow ticks for the chunk, driven by the local weather. */
    @Inject(method = "tickChunk", at = @At("HEAD"))
    private void melnevex$blizzardTicks(LevelChunk chunk, int tickSpeed, CallbackInfo ci) {
        ServerLevel self = melnevex$self();
        PlanetWeather planet = LocalWeathers.server(self);
        if (planet != null) {
            WeatherSnow.extraTicks(self, planet, chunk, tickSpeed);
        }
    }
}

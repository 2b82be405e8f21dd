/*
 * Hooks the environment attribute system's default layer setup in two places. The builtin
 * weather-layer call inside addDefaultLayers goes through only when LocalTimeLayers.addsWeather()
 * is false. After the rest of that method has run, LocalTimeLayers.addLayers receives the same
 * builder and level. The handlers are static, as Mixin requires when the target method is static.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.LocalTimeLayers;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnvironmentAttributeSystem.class)
abstract class EnvironmentLayersMixin {
    // An installed weather adder adds the builtin weather layers itself, so vanilla's are kept
    // only where there is none.
    @WrapOperation(method = "addDefaultLayers", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/attribute/WeatherAttributes;addBuiltinLayers(Lnet/minecraft/world/attribute/EnvironmentAttributeSystem$Builder;Lnet/minecraft/world/attribute/WeatherAttributes$WeatherAccess;)V"))
    private static void melnevex$vanillaWeather(EnvironmentAttributeSystem.Builder builder,
                                                WeatherAttributes.WeatherAccess access, Operation<Void> original) {
        // When addsWeather() is true the wrapped call is skipped entirely, so the builder gets no
        // builtin weather layers at this point and access goes unused.
        if (!LocalTimeLayers.addsWeather()) {
            original.call(builder, access);
        }
    }

    /**
     * TAIL places the hook before the method's final return, so the local layers are added after
     * every default layer, including the weather ones when they were kept.
     */
    @Inject(method = "addDefaultLayers", at = @At("TAIL"))
    private static void melnevex$localLayers(EnvironmentAttributeSystem.Builder builder, Level level, CallbackInfo callback) {
        LocalTimeLayers.addLayers(builder, level);
    }
}

/*
 * Intercepts the positional attribute sampler's call into time-based layers, so that layers
 * implemented as LocalTrackLayer are evaluated for the sampling position rather than one global
 * time. Every other time-based layer keeps its original call, with the same base value and cache
 * tick id.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.LocalTrackLayer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.world.attribute.EnvironmentAttributeSystem$ValueSampler")
abstract class AttributeSamplerMixin {
    @WrapOperation(method = "computeValuePositional",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/attribute/EnvironmentAttributeLayer$TimeBased;applyTimeBased(Ljava/lang/Object;I)Ljava/lang/Object;"))
    private Object melnevex$atPosition(EnvironmentAttributeLayer.TimeBased<Object> layer, Object base, int cacheTickId,
                                       Operation<Object> original, @Local(argsOnly = true) Vec3 pos) {
        // Only the x coordinate is passed, so a local layer's value can differ from east to west
        // but not with height or north to south.
        if (layer instanceof LocalTrackLayer<?, ?> local) {
            return local.atUntyped(base, cacheTickId, pos.x);
        }
        return original.call(layer, base, cacheTickId);
    }
}

/*
 * Adjusts the packed light an entity renders with. It takes vanilla's result and passes it, with
 * the entity's level and the block position local captured from the target method, through
 * DynamicLights.withDynamicLight.
 */
package com.melnevex.core.mixin.dynlight;

import com.melnevex.core.client.light.DynamicLights;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Feeds dynamic light into entity rendering. */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

    /** Bumps the packed light of entities near a dynamic light source. */
    @Inject(method = "getPackedLightCoords", at = @At("RETURN"), cancellable = true)
    private void melnevex$dynamicLight(
            final Entity entity,
            final float partialTickTime,
            final CallbackInfoReturnable<Integer> callback,
            final @Local BlockPos blockPos) {
        // The return value is read unboxed at RETURN, after vanilla has computed it from the same
        // blockPos.
        final int packed = callback.getReturnValueI();
        final int lit = DynamicLights.withDynamicLight(
                entity.level(), blockPos.getX(), blockPos.getY(), blockPos.getZ(), packed);
        // The return value is replaced only when the dynamic value differs, so unlit entities keep
        // vanilla's exact result.
        if (lit != packed) {
            callback.setReturnValue(lit);
        }
    }
}

/*
 * Runs after vanilla fills a block entity's base render state and replaces the state's packed
 * light with the value DynamicLights.withDynamicLight returns. That value is computed at the
 * state's block position from the entity's level.
 */
package com.melnevex.core.mixin.dynlight;

import com.melnevex.core.client.light.DynamicLights;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds dynamic light to block entities through
 * {@code BlockEntityRenderState.extractBase}.
 */
@Mixin(BlockEntityRenderState.class)
public abstract class BlockEntityRenderStateMixin {

    /**
     * TAIL injection means lightCoords and blockPos already hold vanilla's values when they are
     * read here.
     */
    @Inject(method = "extractBase", at = @At("TAIL"))
    private static void melnevex$dynamicLight(
            final BlockEntity blockEntity,
            final BlockEntityRenderState state,
            final ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress,
            final CallbackInfo callback) {
        final Level level = blockEntity.getLevel();
        // A block entity with no level keeps the vanilla light untouched.
        if (level != null) {
            state.lightCoords = DynamicLights.withDynamicLight(level,
                    state.blockPos.getX(), state.blockPos.getY(), state.blockPos.getZ(), state.lightCoords);
        }
    }
}

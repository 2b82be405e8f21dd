/*
 * Routes LevelLightEngine's public operations to a MelneVexLightEngine when one was made for this
 * instance. The engine is created at the end of the three-argument constructor, only if
 * MelneVexLight.enabled() is true at that moment. Each routed injection runs at HEAD: if the
 * engine exists, it either returns the engine's answer or forwards the call and cancels, so
 * vanilla's body never runs. If it is null, vanilla runs. checkBlock also notifies LightWatch
 * before any routing happens.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.MelneVexLight;
import com.melnevex.core.light.MelneVexLightEngine;
import com.melnevex.core.light.MelneVexLightHolder;
import com.melnevex.core.light.LightWatch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the light engine's public methods to a {@link MelneVexLightEngine}
 * when one was created for this engine.
 */
@Mixin(LevelLightEngine.class)
abstract class LevelLightEngineMixin implements MelneVexLightHolder {

    /**
     * Used only by checkBlock, to tell whether this engine belongs to a Level that LightWatch can
     * be told about.
     */
    @Shadow
    @Final
    protected LevelHeightAccessor levelHeightAccessor;

    /**
     * Null when MelneVex lighting is off, in which case every injection below falls through to
     * vanilla.
     */
    @Unique
    private @Nullable MelneVexLightEngine melnevex$engine;

    /**
     * Exposed through MelneVexLightHolder so other code can reach the routed engine, or see null
     * when routing is off.
     */
    @Override
    public @Nullable MelneVexLightEngine melnevex$engine() {
        return melnevex$engine;
    }

    /**
     * Only this constructor signature is hooked; the engine is created with the current
     * constructingWrap and thread count, and a null final argument.
     */
    @Inject(
        method = "<init>(Lnet/minecraft/world/level/chunk/LightChunkGetter;ZZ)V",
        at = @At("TAIL")
    )
    private void melnevex$create(
        final LightChunkGetter chunkSource,
        final boolean hasBlockLight,
        final boolean hasSkyLight,
        final CallbackInfo callback
    ) {
        if (MelneVexLight.enabled()) {
            melnevex$engine = new MelneVexLightEngine(
                chunkSource,
                hasBlockLight,
                hasSkyLight,
                MelneVexLight.constructingWrap(),
                MelneVexLight.threads(),
                null
            );
        }
    }

    /**
     * LightWatch hears of the change first, even when the engine then takes over. It is skipped
     * for ThreadedLevelLightEngine instances and for engines whose height accessor is not a Level.
     */
    @Inject(method = "checkBlock", at = @At("HEAD"), cancellable = true)
    private void melnevex$checkBlock(final BlockPos pos, final CallbackInfo callback) {
        if (LightWatch.active()
            && !((Object) this instanceof ThreadedLevelLightEngine)
            && this.levelHeightAccessor instanceof Level level) {
            LightWatch.blockChanged(level, pos);
        }

        // Forwarding then cancelling means vanilla's own checkBlock queue receives nothing while
        // MelneVex routing is on.
        if (melnevex$engine != null) {
            melnevex$engine.checkBlock(pos);
            callback.cancel();
        }
    }

    @Inject(method = "hasLightWork", at = @At("HEAD"), cancellable = true)
    private void melnevex$hasLightWork(final CallbackInfoReturnable<Boolean> callback) {
        if (melnevex$engine != null) {
            // On a cancellable callback, setReturnValue also cancels, so vanilla's check does not
            // run.
            callback.setReturnValue(melnevex$engine.hasLightWork());
        }
    }

    @Inject(method = "runLightUpdates", at = @At("HEAD"), cancellable = true)
    private void melnevex$runLightUpdates(final CallbackInfoReturnable<Integer> callback) {
        if (melnevex$engine != null) {
            // The count returned is the MelneVex engine's, replacing vanilla's entirely.
            callback.setReturnValue(melnevex$engine.runLightUpdates());
        }
    }

    @Inject(method = "updateSectionStatus(Lnet/minecraft/core/SectionPos;Z)V",
        at = @At("HEAD"), cancellable = true)
    private void melnevex$updateSectionStatus(
        final SectionPos pos,
        final boolean sectionEmpty,
        final CallbackInfo callback
    ) {
        if (melnevex$engine != null) {
            // Section emptiness updates must reach the MelneVex engine, since vanilla's storage is
            // bypassed for reads too.
            melnevex$engine.updateSectionStatus(pos, sectionEmpty);
            callback.cancel();
        }
    }

    @Inject(method = "setLightEnabled", at = @At("HEAD"), cancellable = true)
    private void melnevex$setLightEnabled(
        final ChunkPos pos,
        final boolean enable,
        final CallbackInfo callback
    ) {
        if (melnevex$engine != null) {
            // Enabling or disabling a chunk column's light is handled by the MelneVex engine
            // instead of vanilla.
            melnevex$engine.setLightEnabled(pos, enable);
            callback.cancel();
        }
    }

    @Inject(method = "propagateLightSources", at = @At("HEAD"), cancellable = true)
    private void melnevex$propagateLightSources(final ChunkPos pos, final CallbackInfo callback) {
        if (melnevex$engine != null) {
            // Light sources for the chunk are propagated by the MelneVex engine in place of
            // vanilla.
            melnevex$engine.propagateLightSources(pos);
            callback.cancel();
        }
    }

    @Inject(method = "getLayerListener", at = @At("HEAD"), cancellable = true)
    private void melnevex$getLayerListener(
        final LightLayer lightLayer,
        final CallbackInfoReturnable<LayerLightEventListener> callback
    ) {
        if (melnevex$engine != null) {
            // Every reader that goes through getLayerListener, such as brightness lookups, sees
            // MelneVex's light values instead of vanilla's storage.
            callback.setReturnValue(melnevex$engine.layerListener(lightLayer));
        }
    }

    @Inject(method = "getDebugData", at = @At("HEAD"), cancellable = true)
    private void melnevex$getDebugData(
        final LightLayer lightLayer,
        final SectionPos pos,
        final CallbackInfoReturnable<String> callback
    ) {
        if (melnevex$engine != null) {
            // The debug text is the display form of the same section type that getDebugSectionType
            // reports, so both views agree.
            callback.setReturnValue(melnevex$engine.sectionType(lightLayer, pos).display());
        }
    }

    @Inject(method = "getDebugSectionType", at = @At("HEAD"), cancellable = true)
    private void melnevex$getDebugSectionType(
        final LightLayer lightLayer,
        final SectionPos pos,
        final CallbackInfoReturnable<LayerLightSectionStorage.SectionType> callback
    ) {
        if (melnevex$engine != null) {
            // The section type comes from the MelneVex engine for the given layer and section
            // position.
            callback.setReturnValue(melnevex$engine.sectionType(lightLayer, pos));
        }
    }

    @Inject(method = "queueSectionData", at = @At("HEAD"), cancellable = true)
    private void melnevex$queueSectionData(
        final LightLayer lightLayer,
        final SectionPos pos,
        final @Nullable DataLayer nibbles,
        final CallbackInfo callback
    ) {
        if (melnevex$engine != null) {
            // nibbles may be null and is passed through unchanged for the MelneVex engine to
            // handle.
            melnevex$engine.queueSectionData(lightLayer, pos, nibbles);
            callback.cancel();
        }
    }

    @Inject(method = "retainData", at = @At("HEAD"), cancellable = true)
    private void melnevex$retainData(final ChunkPos pos, final boolean retain, final CallbackInfo callback) {
        if (melnevex$engine != null) {
            // Whether a chunk's light data is kept is decided by the MelneVex engine.
            melnevex$engine.retainData(pos, retain);
            callback.cancel();
        }
    }

    @Inject(method = "getRawBrightness", at = @At("HEAD"), cancellable = true)
    private void melnevex$getRawBrightness(
        final BlockPos pos,
        final int skyDampen,
        final CallbackInfoReturnable<Integer> callback
    ) {
        if (melnevex$engine != null) {
            // Brightness at pos, combined with skyDampen, is answered by the MelneVex engine in
            // place of vanilla's combination of layers.
            callback.setReturnValue(melnevex$engine.getRawBrightness(pos, skyDampen));
        }
    }

    @Inject(method = "lightOnInColumn", at = @At("HEAD"), cancellable = true)
    private void melnevex$lightOnInColumn(
        final long sectionZeroNode,
        final CallbackInfoReturnable<Boolean> callback
    ) {
        if (melnevex$engine != null) {
            // sectionZeroNode is passed through as-is; the answer replaces vanilla's lookup.
            callback.setReturnValue(melnevex$engine.lightOnInColumn(sectionZeroNode));
        }
    }
}

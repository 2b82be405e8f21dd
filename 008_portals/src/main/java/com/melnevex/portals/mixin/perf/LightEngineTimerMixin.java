/*
 * Instruments the server's threaded light engine and reports each runUpdate to a
 * LightCpuMeter.Engine named after the level's dimension. Each runUpdate calls begin with the
 * queued task count, then propagating and propagated around runLightUpdates, then end at return,
 * in that order. Entries to initializeLight, lightChunk and updateChunkStatus are counted as
 * requests on the same meter. The meter is created on first use and cached in a field.
 */
package com.melnevex.portals.mixin.perf;

import com.melnevex.core.perf.LightCpuMeter;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Light-engine cost measurement.
 *
 * <p>
 * The mixin reports raw timings and request counts to a per-level {@link LightCpuMeter.Engine}.
 */
@Mixin(ThreadedLevelLightEngine.class)
abstract class LightEngineTimerMixin extends LevelLightEngine {
    private static final String RUN_LIGHT_UPDATES = "Lnet/minecraft/world/level/lighting/LevelLightEngine;runLightUpdates()I";

    /**
     * Shadowed task queue; only its size is read, as the queue length passed to begin.
     */
    @Shadow
    @Final
    private ObjectList<?> lightTasks;

    @Unique
    private LightCpuMeter.Engine melnevex$meter;

    /**
     * Needed for the class to compile against LevelLightEngine's constructor.
     */
    private LightEngineTimerMixin(LightChunkGetter chunkSource) {
        super(chunkSource, true, true);
    }

    @Unique
    private LightCpuMeter.Engine melnevex$meter() {
        // Reads the field once into a local. When it is null, this builds the meter from the
        // dimension identifier, or from "unknown" when the height accessor is not a ServerLevel,
        // and stores it so later calls reuse it.
        LightCpuMeter.Engine meter = melnevex$meter;
        if (meter == null) {
            String level = this.levelHeightAccessor instanceof ServerLevel server
                    ? server.dimension().identifier().toString()
                    : "unknown";
            melnevex$meter = meter = LightCpuMeter.engine(level);
        }
        return meter;
    }

    @Inject(method = "runUpdate", at = @At("HEAD"))
    private void melnevex$batchStarts(CallbackInfo callback) {
        // The reported queue length is capped at 1000.
        melnevex$meter().begin(Math.min(lightTasks.size(), 1000));
    }

    @Inject(
            method = "runUpdate",
            at = @At(
                    value = "INVOKE",
                    target = RUN_LIGHT_UPDATES + ""))
    private void melnevex$propagationStarts(CallbackInfo callback) {
        // Together with the AFTER-shifted injection below, this brackets the runLightUpdates call
        // inside the batch opened by begin.
        melnevex$meter().propagating();
    }

    @Inject(
            method = "runUpdate",
            at = @At(
                    value = "INVOKE",
                    target = RUN_LIGHT_UPDATES + "",
                    shift = At.Shift.AFTER))
    private void melnevex$propagationEnds(CallbackInfo callback) {
        melnevex$meter().propagated();
    }

    @Inject(method = "runUpdate", at = @At("RETURN"))
    private void melnevex$batchEnds(CallbackInfo callback) {
        melnevex$meter().end();
    }

    @Inject(method = "initializeLight", at = @At("HEAD"))
    private void melnevex$initializeRequested(
            ChunkAccess chunk, boolean lighted, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback) {
        // HEAD injections count each request at method entry, before the method body runs.
        melnevex$meter().initializeRequested();
    }

    @Inject(method = "lightChunk", at = @At("HEAD"))
    private void melnevex$lightRequested(
            ChunkAccess chunk, boolean lighted, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback) {
        melnevex$meter().lightRequested();
    }

    @Inject(method = "updateChunkStatus", at = @At("HEAD"))
    private void melnevex$unloadRequested(ChunkPos pos, CallbackInfo callback) {
        melnevex$meter().unloadRequested();
    }
}

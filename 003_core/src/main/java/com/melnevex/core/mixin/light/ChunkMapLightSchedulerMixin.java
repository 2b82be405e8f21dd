/*
 * When MelneVexLight.schedulerEnabled() is true, this hooks the point where ChunkMap's constructor
 * creates its ThreadedLevelLightEngine and returns an engine from MelneVexServerLight.create
 * instead. Otherwise the vanilla constructor runs unchanged. The replacement gets the same five
 * constructor arguments plus a value from LightWrap.resolve, built from the server level and chunk
 * generator that were passed to ChunkMap's constructor.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.MelneVexLight;
import com.melnevex.core.light.MelneVexServerLight;
import com.melnevex.core.light.LightWrap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskDispatcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the {@link ThreadedLevelLightEngine} that {@code ChunkMap} builds with
 * MelneVex's server light engine when the scheduler is enabled.
 */
@Mixin(ChunkMap.class)
abstract class ChunkMapLightSchedulerMixin {

    /**
     * Wrapping the NEW expression hands this method the arguments vanilla was about to pass to the
     * engine constructor, plus the original construction as an Operation.
     */
    @WrapOperation(
        method = "<init>",
        at = @At(
            value = "NEW",
            target = "net/minecraft/server/level/ThreadedLevelLightEngine"
        )
    )
    private ThreadedLevelLightEngine melnevex$lightEngine(
        LightChunkGetter chunkGetter,
        ChunkMap chunkMap,
        boolean hasSkyLight,
        ConsecutiveExecutor sideWorkerExecutor,
        ChunkTaskDispatcher sideTaskDispatcher,
        Operation<ThreadedLevelLightEngine> original,
        @Local(argsOnly = true) ServerLevel level,
        @Local(argsOnly = true) ChunkGenerator generator
    ) {
        // The choice is made once per ChunkMap, at construction, so later changes to the setting
        // do not swap the engine of an existing map.
        if (!MelneVexLight.schedulerEnabled()) {
            return original.call(
                chunkGetter,
                chunkMap,
                hasSkyLight,
                sideWorkerExecutor,
                sideTaskDispatcher
            );
        }

        // The returned object stands in wherever ChunkMap stores and uses its light engine, so it
        // must keep to ThreadedLevelLightEngine's contract.
        return MelneVexServerLight.create(
            chunkGetter,
            chunkMap,
            hasSkyLight,
            sideWorkerExecutor,
            sideTaskDispatcher,
            LightWrap.resolve(level, generator)
        );
    }
}

/*
 * Passes every block position given to the threaded light engine's checkBlock on to LightWatch
 * before the check proceeds. It does so only while a watch is active and the engine's height
 * accessor is a Level.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.LightWatch;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThreadedLevelLightEngine.class)
abstract class ThreadedLevelLightWatchMixin extends LevelLightEngine {
    /**
     * Exists only so the class compiles as a LevelLightEngine subclass; mixin constructors are not
     * merged into the target, so these null arguments are never used.
     */
    private ThreadedLevelLightWatchMixin() {
        super(null, false, false);
    }

    @Inject(method = "checkBlock", at = @At("HEAD"))
    private void melnevex$watch(BlockPos pos, CallbackInfo callback) {
        if (LightWatch.active() && this.levelHeightAccessor instanceof Level level) {
            LightWatch.blockChanged(level, pos);
        }
    }
}

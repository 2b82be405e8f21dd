/*
 * Replaces the level-wide sky darkening that the phantom spawner reads with the largest local
 * darkening at any non-spectator player's position, but only when the level uses local time.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.LocalTime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.PhantomSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PhantomSpawner.class)
abstract class PhantomSpawnerMixin {
    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getSkyDarken()I"))
    private int melnevex$darkestPlayer(ServerLevel level, Operation<Integer> original) {
        if (!LocalTime.isLocal(level)) {
            return original.call(level);
        }

        // Starting at zero means that with no eligible players the spawner sees no darkening.
        // Players at darkening 4 and 11 yield 11.
        int darkest = 0;
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()) {
                darkest = Math.max(darkest, LocalTime.skyDarken(level, player.blockPosition()));
            }
        }
        return darkest;
    }
}

/*
 * Adapts village sieges to levels with local time by replacing two global checks in the siege
 * tick. The brightness check reports bright only when no non-spectator player stands in local
 * darkness. The midnight marker check succeeds when some non-spectator player's local time of day
 * lies in a one-hour window. Successes are rate-limited using the game time of the last success,
 * stored per siege instance. Levels without local time keep the original checks.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.LocalTime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.ai.village.VillageSiege;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VillageSiege.class)
abstract class VillageSiegeMixin {
    // Far in the past, so the first roll is never held back and the subtraction cannot overflow.
    @Unique
    private long melnevex$lastRoll = Long.MIN_VALUE / 2;

    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;isBrightOutside()Z"))
    private boolean melnevex$brightForEveryone(ServerLevel level, Operation<Boolean> original) {
        if (!LocalTime.isLocal(level)) {
            return original.call(level);
        }

        // One dark player is enough to report false; with no players, or only spectators, the loop
        // finishes and the level counts as bright.
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && LocalTime.isDark(level, player.blockPosition())) {
                return false;
            }
        }
        return true;
    }

    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/clock/ServerClockManager;isAtTimeMarker(Lnet/minecraft/core/Holder;Lnet/minecraft/resources/ResourceKey;)Z"))
    private boolean melnevex$localMidnight(ServerClockManager clocks, Holder<WorldClock> clock,
                                           ResourceKey<ClockTimeMarker> marker, Operation<Boolean> original,
                                           @Local(argsOnly = true) ServerLevel level) {
        if (!LocalTime.isLocal(level)) {
            return original.call(clocks, clock, marker);
        }

        // At most one roll per half day.
        long now = level.getGameTime();
        // A roll at game time 30000 holds back every further roll until game time 42000.
        if (now - this.melnevex$lastRoll < 12000L) {
            return false;
        }

        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }

            // Some player is within the hour after local midnight.
            int t = LocalTime.timeOfDay(level, player.getX());
            // The window is 1000 ticks wide, narrower than the 12000-tick gap, so a player staying
            // in it produces only one true.
            if (t >= 18000 && t < 19000) {
                // Recorded only on success, so calls that find no player in the window never delay
                // the next roll.
                this.melnevex$lastRoll = now;
                return true;
            }
        }
        return false;
    }
}

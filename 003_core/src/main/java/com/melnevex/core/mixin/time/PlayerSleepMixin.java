/*
 * Wraps the resetStat calls made inside Player.startSleeping so that a stat is reset only when
 * SleepRules.restsOnLyingDown accepts it; any other reset made there is dropped.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.SleepRules;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
abstract class PlayerSleepMixin {
    // Lying down leaves the time since rest alone; only a real rest resets it.
    @WrapOperation(method = "startSleeping", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;resetStat(Lnet/minecraft/stats/Stat;)V"))
    private void melnevex$restOnLyingDown(Player player, Stat<?> stat, Operation<Void> original) {
        // The wrapper matches every resetStat call in startSleeping, not just one, so this check
        // decides stat by stat which resets survive.
        if (SleepRules.restsOnLyingDown(stat)) {
            original.call(player, stat);
        }
    }
}

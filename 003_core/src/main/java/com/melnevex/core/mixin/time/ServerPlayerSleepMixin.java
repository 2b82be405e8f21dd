/*
 * Adjusts ServerPlayer.startSleepInBed in two places. The bed rule's level-wide canSleep answer is
 * handed, together with the bed's position, to SleepRules.canLieDown, which gives the final
 * verdict. The message shown to the player while lying down is swapped for
 * SleepRules.lyingDownLine().
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.SleepRules;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerSleepMixin {
    // A bed that sleeps when dark asks the darkness at the bed itself.
    @WrapOperation(method = "startSleepInBed", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/attribute/BedRule;canSleep(Lnet/minecraft/world/level/Level;)Z"))
    private boolean melnevex$darkAtBed(BedRule rule, Level level, Operation<Boolean> original,
                                       @Local(argsOnly = true) BlockPos bed) {
        // original.call runs first on every attempt, so vanilla's answer is always computed even
        // when canLieDown ignores it; bed is the method's own BlockPos argument, taken through
        // @Local(argsOnly = true).
        return SleepRules.canLieDown(rule, level, bed, original.call(rule, level));
    }

    // The night is never skipped, so lying down says so.
    @ModifyArg(method = "startSleepInBed", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;displayClientMessage(Lnet/minecraft/network/chat/Component;Z)V"), index = 0)
    private Component melnevex$lyingDownLine(Component line) {
        // The incoming line is discarded; each matching displayClientMessage call in
        // startSleepInBed gets this same component as its first argument.
        return SleepRules.lyingDownLine();
    }
}

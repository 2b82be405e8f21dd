/*
 * Hooks the client's block-breaking, item-use and attack entry points so that PortalInteraction's
 * handling can replace the vanilla code when it reports a target seen through a portal. Each hook
 * runs at the start of the vanilla method and either lets it run normally or cancels it with a
 * fixed result. Starting and continuing a break pass through a boolean from PortalInteraction.
 * Stopping a break either keeps the held attack going through the portal or calls abort before the
 * vanilla stop runs.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalInteraction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
public abstract class PortalGameModeMixin {
    @Inject(method = "startDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void melnevex$startRemoteDestroy(
            BlockPos position,
            Direction direction,
            CallbackInfoReturnable<Boolean> callback) {
        // A true from startDestroy makes the vanilla method return true without running, so the
        // local world's block is never hit; false leaves vanilla behaviour untouched.
        if (PortalInteraction.startDestroy()) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "continueDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void melnevex$continueRemoteDestroy(
            BlockPos position,
            Direction direction,
            CallbackInfoReturnable<Boolean> callback) {
        // Only the position is forwarded; this hook ignores the face direction.
        if (PortalInteraction.continueDestroy(position)) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "stopDestroyBlock", at = @At("HEAD"), cancellable = true)
    private void melnevex$stopRemoteDestroy(CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // While the attack key is still held and the aim hits a block through a portal, the stop
        // request is swallowed: the player swings and a punch packet is sent instead of stopping
        // the break.
        if (PortalInteraction.hitsBlockThroughPortal() && minecraft.options.keyAttack.isDown() && minecraft.player != null) {
            ItemStack stack = minecraft.player.getMainHandItem();
            minecraft.player.swing(InteractionHand.MAIN_HAND, stack.getAttackAnimation(), false);
            minecraft.player.connection.send(ServerboundPunchPacket.INSTANCE);
            callback.cancel();
            return;
        }
        // Every other stop, including one with no local player, clears PortalInteraction's state
        // and then lets the vanilla stop run.
        PortalInteraction.abort();
    }

    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void melnevex$useItemOnRemoteBlock(
            LocalPlayer player,
            InteractionHand hand,
            BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> callback) {
        // Only the hand is passed on; the vanilla hit result is ignored, and a use that
        // PortalInteraction handled is reported as SUCCESS.
        if (PortalInteraction.useItemOn(hand)) {
            callback.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void melnevex$attackThroughPortal(Player player, Entity entity, CallbackInfo callback) {
        // attack returns nothing, so a handled portal attack simply cancels the vanilla attack on
        // the local entity.
        if (PortalInteraction.attackEntity(entity)) {
            callback.cancel();
        }
    }
}

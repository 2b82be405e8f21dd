/*
 * Hooks the client's tick, pick, attack and use entry points to drive portal interaction. runTick
 * marks a frame boundary for the crossing trace, and pick ends by letting PortalInteraction
 * install its aim for the current partial tick. startAttack and startUseItem are taken over when
 * that aim reports a block or entity through a portal. The shadowed rightClickDelay is written so
 * that portal use is throttled by the client's own delay.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalCrossingTrace;
import com.melnevex.portals.client.PortalInteraction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class PortalMinecraftMixin {
    @Shadow
    private int rightClickDelay;
    @Shadow
    protected int missTime;

    @Inject(method = "runTick", at = @At("HEAD"))
    private void melnevex$traceFrameBoundary(boolean advanceGameTime, CallbackInfo callback) {
        PortalCrossingTrace.frameBoundary();
    }

    @Inject(method = "pick", at = @At("TAIL"))
    private void melnevex$installPortalAim(float partialTick, CallbackInfo callback) {
        // Running at the tail of pick means vanilla's hit result is already computed when the
        // portal aim is installed.
        PortalInteraction.install(Minecraft.getInstance(), partialTick);
    }

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void melnevex$startAttackThroughPortal(CallbackInfoReturnable<Boolean> callback) {
        // Hits that are not through a portal fall through to the vanilla attack.
        if (!PortalInteraction.hitsBlockThroughPortal()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // If there is no player or startDestroy declines, vanilla startAttack still runs.
        if (player == null || !PortalInteraction.startDestroy()) {
            return;
        }
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        player.swing(InteractionHand.MAIN_HAND, stack.getAttackAnimation(), false);
        player.connection.send(ServerboundPunchPacket.INSTANCE);
        // Returning true cancels vanilla startAttack and tells its caller that the attack was
        // handled.
        callback.setReturnValue(true);
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void melnevex$useThroughPortal(CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // No portal use is tried while a block is being broken or the hands are busy; vanilla
        // handles those cases.
        if (player == null
                || minecraft.gameMode == null
                || minecraft.gameMode.isDestroying()
                || player.isHandsBusy()) {
            return;
        }
        // Only the main hand is tried; if no entity is used, vanilla startUseItem runs unchanged.
        if (!PortalInteraction.useEntity(InteractionHand.MAIN_HAND)) {
            return;
        }
        // A delay of four ticks keeps a held use key from repeating the portal use on every tick.
        this.rightClickDelay = 4;
        player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getInteractAnimation(), false);
        callback.cancel();
    }
}

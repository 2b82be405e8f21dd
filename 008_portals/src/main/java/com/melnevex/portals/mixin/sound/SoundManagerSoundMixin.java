/*
 * At the head of play, playDelayed and queueTickingSound, asks PortalSoundRouter.forManager for
 * the instance to use. Getting back the same object lets the vanilla method run. A different
 * object cancels the call and re-invokes the same method with it, while null cancels with nothing
 * played. stop and isActive instead have their argument replaced by PortalSoundRouter.substitute
 * before the vanilla body runs.
 */
package com.melnevex.portals.mixin.sound;

import com.melnevex.portals.client.sound.PortalSoundRouter;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes every sound instance handed to the manager through the portal sound
 * router, playing, stopping or querying the carried instance in its place.
 */
@Mixin(SoundManager.class)
public abstract class SoundManagerSoundMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void melnevex$carryFarSound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        SoundInstance carried = PortalSoundRouter.forManager(sound);

        // Identity, not equals, decides here: only the exact instance passed in counts as
        // unrouted. The re-call on this goes through this same injector again, so the carried
        // instance is itself checked by forManager.
        if (carried != sound) {
            // A null carry returns NOT_STARTED without the vanilla play body running at all.
            cir.setReturnValue(carried == null ? SoundEngine.PlayResult.NOT_STARTED
                    : ((SoundManager) (Object) this).play(carried));
        }
    }

    @Inject(method = "playDelayed", at = @At("HEAD"), cancellable = true)
    private void melnevex$carryFarDelayedSound(SoundInstance sound, int delay, CallbackInfo ci) {
        SoundInstance carried = PortalSoundRouter.forManager(sound);

        if (carried != sound) {
            ci.cancel();

            if (carried != null) {
                ((SoundManager) (Object) this).playDelayed(carried, delay);
            }
        }
    }

    @Inject(method = "queueTickingSound", at = @At("HEAD"), cancellable = true)
    private void melnevex$carryFarTickingSound(TickableSoundInstance sound, CallbackInfo ci) {
        SoundInstance carried = PortalSoundRouter.forManager(sound);

        if (carried != sound) {
            ci.cancel();

            // A carried instance that is not tickable is dropped: the original call is already
            // cancelled and nothing is queued.
            if (carried instanceof TickableSoundInstance tickable) {
                ((SoundManager) (Object) this).queueTickingSound(tickable);
            }
        }
    }

    /**
     * The full descriptor selects the single-instance stop overload.
     */
    @ModifyVariable(method = "stop(Lnet/minecraft/client/resources/sounds/SoundInstance;)V", at = @At("HEAD"), argsOnly = true)
    private SoundInstance melnevex$stopCarried(SoundInstance sound) {
        return PortalSoundRouter.substitute(sound);
    }

    @ModifyVariable(method = "isActive", at = @At("HEAD"), argsOnly = true)
    private SoundInstance melnevex$askCarried(SoundInstance sound) {
        return PortalSoundRouter.substitute(sound);
    }
}

/*
 * Cancels LevelExtractor.setLevel before it runs whenever PortalTravel.preserveExtractor, given
 * this extractor and the incoming level, returns true, so the extractor keeps its current level
 * and prepared geometry.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalTravel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips switching the extractor to a new level while portal travel wants its prepared geometry preserved.
@Mixin(LevelExtractor.class)
public abstract class TravelLevelExtractorMixin {
    @Inject(method = "setLevel",
            at = @At("HEAD"), cancellable = true)
    private void melnevex$preservePreparedGeometry(ClientLevel level, CallbackInfo ci) {
        // A null level always reaches vanilla setLevel, so clearing the extractor is never
        // blocked.
        if (level != null && PortalTravel.preserveExtractor((LevelExtractor) (Object) this, level)) {
            ci.cancel();
        }
    }
}

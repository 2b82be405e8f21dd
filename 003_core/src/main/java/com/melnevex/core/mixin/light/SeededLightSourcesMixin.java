/*
 * Lets LightSeed supply a chunk's sky light sources in place of the vanilla initialization,
 * falling back to the normal computation when the custom lighting is disabled or fill reports that
 * it did not handle the chunk.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.MelneVexLight;
import com.melnevex.core.light.LightSeed;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkAccess.class)
abstract class SeededLightSourcesMixin {
    @Shadow
    public abstract ChunkSkyLightSources getSkyLightSources();

    @Inject(method = "initializeLightSources", at = @At("HEAD"), cancellable = true)
    private void melnevex$seededSources(CallbackInfo callback) {
        // Fill runs only when lighting is enabled, and cancelling skips the whole original body,
        // so a true result must leave the sources complete.
        if (MelneVexLight.enabled() && LightSeed.fill((ChunkAccess) (Object) this, getSkyLightSources())) {
            callback.cancel();
        }
    }
}

/*
 * Swaps the client level's chunk source for a PortalChunkCache once construction finishes, so
 * chunk lookups on each new ClientLevel go through that cache.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalChunkCache;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class PortalClientLevelMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void melnevex$sparseChunks(CallbackInfo callback) {
        ClientLevel origin = (ClientLevel) (Object) this;
        // Injecting at RETURN means levelExtractor is already set when it is handed to the cache;
        // the assignment overwrites whatever source the constructor installed.
        origin.chunkSource = new PortalChunkCache(origin, origin.levelExtractor);
    }
}

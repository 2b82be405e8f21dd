package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalChunkCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A forget from the server releases only the hold of the side it came from (the player's own stream,
 * or a remote world's packet): a chunk the other side still holds keeps its data and light.
 */
@Mixin(ClientPacketListener.class)
abstract class PortalForgetChunkMixin {

    @Shadow private ClientLevel level;

    @Inject(method = "handleForgetLevelChunk", at = @At("HEAD"), cancellable = true)
    private void melnevex$retainHeld(ClientboundForgetLevelChunkPacket packet, CallbackInfo callback) {
        // Only on the game thread, where the handler runs its body; the network thread only hands it over.
        if (Minecraft.getInstance().isSameThread() && this.level.getChunkSource() instanceof PortalChunkCache cache
                && cache.retainAfterForget(packet.pos())) {
            callback.cancel();
        }
    }
}

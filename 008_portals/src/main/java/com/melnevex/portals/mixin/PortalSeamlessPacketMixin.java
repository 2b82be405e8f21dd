package com.melnevex.portals.mixin;

import com.melnevex.portals.client.PortalChunkCache;
import com.melnevex.portals.client.PortalSeamless;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The handshake of a seamless crossing into another world. The client has already swapped
 * itself into the destination when the server's respawn and position packets arrive: the respawn
 * is adopted instead of rebuilding the level, the position is matched against the crossing, and the
 * teleport acknowledgement carries the arrival the client really stands at. Between the two, the
 * server drops the chunks of the world left: those forgets go to the level left behind.
 * <p>
 * A forget from the server releases only the hold of the side it came from (the player's own
 * stream, or a remote world's packet): a chunk the other side still holds keeps its data and light.
 */
@Mixin(ClientPacketListener.class)
abstract class PortalSeamlessPacketMixin {

    /**
     * The listener's current level; the forget wrapper below swaps it for a moment and always puts
     * it back.
     */
    @Shadow private ClientLevel level;

    /**
     * Vanilla's rebuild is cancelled only when the crossing adopted the respawn; otherwise the
     * packet is handled as usual.
     */
    @Inject(method = "handleRespawn", at = @At("HEAD"), cancellable = true)
    private void melnevex$adoptRespawn(ClientboundRespawnPacket packet, CallbackInfo callback) {
        if (PortalSeamless.adoptRespawn(packet.commonPlayerSpawnInfo())) {
            callback.cancel();
        }
    }

    /**
     * Runs before vanilla moves the player and never cancels, so vanilla still applies the packet.
     */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void melnevex$adoptPosition(ClientboundPlayerPositionPacket packet, CallbackInfo callback) {
        PortalSeamless.adoptPosition(packet.change().position());
    }

    /**
     * The original constructor is never called: the acknowledgement always comes from
     * PortalSeamless, given vanilla's id and arguments.
     */
    @WrapOperation(method = "handleMovePlayer", at = @At(value = "NEW",
            target = "net/minecraft/network/protocol/game/ServerboundAcceptTeleportationPacket"))
    private ServerboundAcceptTeleportationPacket melnevex$acknowledge(int id, double x, double y, double z,
                                                                      float yaw, float pitch,
                                                                      Operation<ServerboundAcceptTeleportationPacket> original) {
        return PortalSeamless.acknowledgement(id, x, y, z, yaw, pitch);
    }

    @WrapMethod(method = "handleForgetLevelChunk")
    private void melnevex$forgetLeftBehind(ClientboundForgetLevelChunkPacket packet, Operation<Void> original) {
        // Only on the game thread, where the handler runs its body; the network thread only hands it over.
        boolean gameThread = Minecraft.getInstance().isSameThread();
        // Off the game thread the level is left as is, so the hand-over to the game thread sees
        // the listener unchanged.
        ClientLevel left = gameThread ? PortalSeamless.levelLeftBehind() : null;
        ClientLevel current = this.level;
        // Points the handler at the level left behind, so vanilla's body drops the chunk there and
        // not in the destination.
        if (left != null) {
            this.level = left;
        }
        try {
            // Checked in the level the forget goes to, after the swap.
            if (gameThread && this.level.getChunkSource() instanceof PortalChunkCache cache
                    && cache.retainAfterForget(packet.pos())) {
                // The other side still holds the chunk, so vanilla's unload is skipped.
                return;
            }
            original.call(packet);
        } finally {
            // Restored in finally, so a throwing handler never leaves the listener on the old
            // level.
            this.level = current;
        }
    }
}

/*
 * Hooks the construction of the particle, block-event and level-event packets inside ServerLevel,
 * and hands each new packet to RemoteChunkDeltaBridge.visual along with its level and a horizontal
 * x/z position. Every hook returns the same packet it received, so vanilla sending carries on
 * unchanged.
 */
package com.melnevex.portals.mixin.smooth;

import com.melnevex.portals.stream.RemoteChunkDeltaBridge;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerLevel.class)
abstract class SmoothServerLevelEventsMixin {
    /**
     * Particle packets already hold double coordinates, so their own x and z are passed straight
     * through.
     */
    @ModifyExpressionValue(method = "sendParticles(Lnet/minecraft/core/particles/ParticleOptions;ZZDDDIDDDDDDLnet/minecraft/network/protocol/game/ClientboundLevelParticlesPacket$RandomizationType;)I", at = @At(value = "NEW", target = "net/minecraft/network/protocol/game/ClientboundLevelParticlesPacket"))
    private ClientboundLevelParticlesPacket melnevex$relayParticles(ClientboundLevelParticlesPacket packet) {
        // The double cast through Object is needed because the mixin class is not statically a
        // ServerLevel.
        RemoteChunkDeltaBridge.visual((ServerLevel) (Object) this, packet.x(), packet.z(), packet);
        return packet;
    }

    @ModifyExpressionValue(method = "runBlockEvents", at = @At(value = "NEW", target = "net/minecraft/network/protocol/game/ClientboundBlockEventPacket"))
    private ClientboundBlockEventPacket melnevex$relayBlockEvent(ClientboundBlockEventPacket packet) {
        // Block positions are integer corners, and adding 0.5 gives the block centre, so a block
        // at x 10, z -3 is reported at 10.5, -2.5; level events below use the same centring.
        RemoteChunkDeltaBridge.visual((ServerLevel) (Object) this, packet.getPos().getX() + 0.5, packet.getPos().getZ() + 0.5, packet);
        return packet;
    }

    @ModifyExpressionValue(method = "levelEvent", at = @At(value = "NEW", target = "net/minecraft/network/protocol/game/ClientboundLevelEventPacket"))
    private ClientboundLevelEventPacket melnevex$relayLevelEvent(ClientboundLevelEventPacket packet) {
        RemoteChunkDeltaBridge.visual((ServerLevel) (Object) this, packet.getPos().getX() + 0.5, packet.getPos().getZ() + 0.5, packet);
        return packet;
    }
}

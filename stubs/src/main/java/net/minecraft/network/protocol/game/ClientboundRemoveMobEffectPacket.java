// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket: an entity's effect taken off, sent to a client.
package net.minecraft.network.protocol.game;

public record ClientboundRemoveMobEffectPacket(int entityId, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect)
        implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}

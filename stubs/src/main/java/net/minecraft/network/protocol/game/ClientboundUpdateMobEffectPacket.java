// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket: an entity's effect as it now is, sent to a client.
package net.minecraft.network.protocol.game;

public record ClientboundUpdateMobEffectPacket(int entityId, net.minecraft.world.effect.MobEffectInstance effect)
        implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}

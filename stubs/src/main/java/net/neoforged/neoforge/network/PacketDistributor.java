// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: only what this project calls.
package net.neoforged.neoforge.network;

public class PacketDistributor {
    /** Every payload sent to a player, in order, as each also goes to the player's connection. */
    public static final java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> SENT =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    public static void sendToPlayer(net.minecraft.server.level.ServerPlayer player,
            net.minecraft.network.protocol.common.custom.CustomPacketPayload payload,
            net.minecraft.network.protocol.common.custom.CustomPacketPayload... more) {
        SENT.add(payload);
        SENT.addAll(java.util.List.of(more));
        if (player.connection != null) {
            player.connection.send(payload);
            java.util.List.of(more).forEach(player.connection::send);
        }
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.client.network.ClientPacketDistributor: only what this project calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
    private static final java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> SENT = new java.util.ArrayList<>();
    public static void sendToServer(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload, net.minecraft.network.protocol.common.custom.CustomPacketPayload... payloads) { SENT.add(payload); SENT.addAll(java.util.List.of(payloads)); }
    public static java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sent() { return SENT; }
}

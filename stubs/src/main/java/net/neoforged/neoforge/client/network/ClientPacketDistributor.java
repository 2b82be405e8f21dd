// Stand-in for NeoForge's net.neoforged.neoforge.client.network.ClientPacketDistributor: only what this project calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
    private static final java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> SENT = new java.util.ArrayList<>();
    /** The server at the other end, handed each payload sent (the launcher's server with --client); by default none. */
    public static java.util.function.Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> server = payload -> { };
    public static void sendToServer(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload, net.minecraft.network.protocol.common.custom.CustomPacketPayload... payloads) { SENT.add(payload); SENT.addAll(java.util.List.of(payloads)); server.accept(payload); java.util.List.of(payloads).forEach(server); }
    public static java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload> sent() { return SENT; }
}

// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener implements net.minecraft.network.protocol.game.ClientGamePacketListener {
    private final java.util.List<net.minecraft.network.protocol.Packet<?>> sentPackets = new java.util.ArrayList<>();
    /** Sends a packet to the server; the stand-in keeps it as sent, and hands it to the server's side (the launcher's, with --client). */
    public void send(net.minecraft.network.protocol.Packet<?> packet) { sentPackets.add(packet); if (server != null) server.accept(packet); }
    /** The server at the other end, handed each game packet sent, or null. */
    public java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> server;
    /** The level this connection feeds. */
    public ClientLevel level;
    private final java.util.Map<java.util.UUID, PlayerInfo> playerInfo = new java.util.HashMap<>();
    public PlayerInfo getPlayerInfo(java.util.UUID id) { return playerInfo.get(id); }
    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess.Frozen();
    public net.minecraft.core.RegistryAccess registryAccess() { return registryAccess; }
    /**
     * Always NeoForge here, whatever the server.
     */
    public net.neoforged.neoforge.network.connection.ConnectionType getConnectionType() { return net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE; }
    /** The commands this client sent, newest last. */
    private final java.util.List<String> sentCommands = new java.util.ArrayList<>();

    /**
     * Only records the command; the game sends it to the server.
     */
    public void sendCommand(String command) { sentCommands.add(command); }
    /** The packets sent so far, oldest first. */
    public java.util.List<net.minecraft.network.protocol.Packet<?>> sentPackets() { return sentPackets; }
    /** The player (re)spawned: in the game a new level on a change of dimension, then a new player; the stand-in's client keeps its own. */
    public void handleRespawn(net.minecraft.network.protocol.game.ClientboundRespawnPacket packet) { }
}

// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

/** A player's connection; the stand-in keeps what is sent, for inspection, and accepts every channel. */
public class ServerGamePacketListenerImpl {
    public void markClientLoaded() { }
    /** Moves the player by a teleport whose listed components are relative to where it stands. */
    public void teleport(net.minecraft.world.entity.PositionMoveRotation change, java.util.Set<net.minecraft.world.entity.Relative> relatives) {
        sent.add(change);
    }
    /** Sends the player's chunks in batches. */
    public final PlayerChunkSender chunkSender = new PlayerChunkSender();
    /**
     * Always NEOFORGE in this stub; the real listener reports the type negotiated for its
     * connection.
     */
    public net.neoforged.neoforge.network.connection.ConnectionType getConnectionType() {
        return net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE;
    }
    /** Takes the player's current position as the last one the client confirmed. */
    public void resetPosition() {
    }
    /** Moves the player to the position and rotation given (the game waits for the client to confirm). */
    public void teleport(double x, double y, double z, float yaw, float pitch) {
        sent.add(new double[] {x, y, z, yaw, pitch});
    }
    private final List<Object> sent = new ArrayList<>();

    /** The client at the other end, handed each payload sent (the launcher's client with --client), or null. */
    public java.util.function.Consumer<net.minecraft.network.protocol.common.custom.CustomPacketPayload> client;

    public void send(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        sent.add(payload);
        if (client != null) {
            client.accept(payload);
        }
    }

    /** The client at the other end, handed each game packet sent (the launcher's client with --client), or null. */
    public java.util.function.Consumer<net.minecraft.network.protocol.Packet<?>> clientPackets;

    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        sent.add(packet);
        if (clientPackets != null) {
            clientPackets.accept(packet);
        }
    }

    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        return true;
    }

    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return true;
    }

    /** Everything sent so far, oldest first. */
    public List<Object> sent() {
        return sent;
    }
}

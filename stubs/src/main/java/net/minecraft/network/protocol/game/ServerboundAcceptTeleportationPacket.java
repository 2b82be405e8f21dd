// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket: only what this project calls.
package net.minecraft.network.protocol.game;

/** The client's acknowledgement of a teleport: its id and where the player ended up. */
public record ServerboundAcceptTeleportationPacket(int id, double x, double y, double z, float yRot, float xRot) {
    /**
     * Vanilla's packet carries only the id; the position fields exist only in this stub.
     */
    public ServerboundAcceptTeleportationPacket(int id) { this(id, 0.0, 0.0, 0.0, 0.0F, 0.0F); }
}

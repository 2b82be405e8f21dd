// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: only what this project calls.
package net.minecraft.server.level;

public class ServerEntity {
    /** Where a tracker sends what it has to say about its entity. */
    public interface Synchronizer {
        void sendToTrackingPlayers(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet);

        void sendToTrackingPlayersAndSelf(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet);

        void sendToTrackingPlayersFiltered(net.minecraft.network.protocol.Packet<? super net.minecraft.network.protocol.game.ClientGamePacketListener> packet,
                java.util.function.Predicate<ServerPlayer> filter);
    }

    private final ServerLevel level;
    private final net.minecraft.world.entity.Entity entity;
    private final Synchronizer synchronizer;

    public ServerEntity(ServerLevel level, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.UpdateInterval interval,
                        boolean trackDelta, Synchronizer synchronizer) {
        // The interval and trackDelta arguments are ignored here, though the game's ServerEntity
        // uses them to pace its updates.
        this.level = level;
        this.entity = entity;
        this.synchronizer = synchronizer;
    }

    /** Sends what changed since the last call; the stand-in's entities report no movement packets. */
    public void sendChanges() {
    }

    /** What a player newly watching the entity needs: the stand-in sends the removal-safe minimum, nothing. */
    public void sendPairingData(ServerPlayer player,
            java.util.function.Consumer<net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>> out) {
    }
}

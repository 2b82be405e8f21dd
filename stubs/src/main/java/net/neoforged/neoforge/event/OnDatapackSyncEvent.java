// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class OnDatapackSyncEvent extends net.neoforged.bus.api.Event {
    private final net.minecraft.server.players.PlayerList playerList;
    private final net.minecraft.server.level.ServerPlayer player;
    public OnDatapackSyncEvent(net.minecraft.server.players.PlayerList playerList, net.minecraft.server.level.ServerPlayer player) { this.playerList = playerList; this.player = player; }
    public OnDatapackSyncEvent() { this(null, null); }
    /** The player joining, or null when every player is sent the data again. */
    public net.minecraft.server.level.ServerPlayer getPlayer() { return player; }
    public net.minecraft.server.players.PlayerList getPlayerList() { return playerList; }
}

// Stand-in for Minecraft's net.minecraft.server.level.PlayerMap: only what this project calls.
package net.minecraft.server.level;

public class PlayerMap {
    private final java.util.Set<ServerPlayer> players = new java.util.LinkedHashSet<>();
    public void addPlayer(ServerPlayer player) { players.add(player); }
    public java.util.Set<ServerPlayer> getAllPlayers() { return players; }
}

// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what this project calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players on the server; joining and leaving fire the login and logout events. */
public class PlayerList {
    /** Players follow the level's border; the stand-in border never moves, so nothing listens. */
    public void addWorldborderListener(net.minecraft.server.level.ServerLevel level) {
    }
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    /** Gives the player its connection, puts it in its level and fires PlayerLoggedInEvent on the game bus. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl();
        players.add(player);
        player.level().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Fires PlayerLoggedOutEvent and takes the player out of its level. */
    public void remove(ServerPlayer player) {
        if (players.remove(player)) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            player.discard();
        }
    }

    /**
     * The overlay flag is ignored here. The game's list passes it on, showing overlay messages
     * above the hotbar instead of in chat.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        players.forEach(p -> p.sendSystemMessage(message));
    }
}

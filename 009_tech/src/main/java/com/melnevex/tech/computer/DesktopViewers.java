package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.DesktopSync;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Tracks the players viewing a host's desktop, each with their own diff baseline, and syncs every
 *  open {@link TerminalMenu} on that host. */
public final class DesktopViewers {
    private final Map<UUID, DesktopSync.Viewer> viewers = new HashMap<>();

    /** Drop a player's sync baseline. */
    public void forget(UUID player) {
        viewers.remove(player);
    }

    /** Push the host's current screen to every viewer that has its menu open. */
    public void sync(ServerLevel level, ComputerHost host) {
        // Drop baselines of players who left, closed their menu, or now watch another host, so a
        // reopened menu starts from a fresh baseline.
        viewers.keySet().removeIf(id -> {
            var player = level.getServer().getPlayerList().getPlayer(id);
            return player == null
                    || !(player.containerMenu instanceof TerminalMenu menu)
                    || !menu.owns(host);
        });
        for (var player : level.players()) {
            if (!(player.containerMenu instanceof TerminalMenu menu) || !menu.owns(host)) {
                continue;
            }
            // A new baseline makes the first encode for this player a full update.
            var viewer = viewers.computeIfAbsent(player.getUUID(), id -> new DesktopSync.Viewer());
            byte[] update = DesktopSync.encode(host.kernel(), viewer);
            // A null update means nothing changed since this viewer's baseline, so no packet is
            // sent.
            if (update != null) {
                PacketDistributor.sendToPlayer(player, new ComputerSyncPayload(menu.containerId, update));
            }
        }
    }
}

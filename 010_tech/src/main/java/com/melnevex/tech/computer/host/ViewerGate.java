package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.ComputerHost;
import com.melnevex.tech.computer.DesktopViewers;
import com.melnevex.tech.computer.TerminalMenu;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The players watching one computer, so its desktop is only synced while someone
 *  has a terminal open on it. */
public final class ViewerGate {

    private final DesktopViewers viewers = new DesktopViewers();

    /** Players who opened a terminal on this computer and have not yet been seen
     *  to close it. */
    private final Set<UUID> watching = new LinkedHashSet<>();

    /** A player opened a terminal on this computer: any earlier record of what
     *  they were sent is forgotten, and they are watching. */
    public void opened(UUID player) {
        viewers.forget(player);
        watching.add(player);
    }

    /** True if anyone is watching; a cheap check before {@link #sync}. */
    public boolean watched() {
        return !watching.isEmpty();
    }

    /** Drop watchers who are offline or no longer have a terminal menu open on
     *  {@code host}, then sync the desktop to the viewers. */
    public void sync(ServerLevel level, ComputerHost host) {
        // With no watchers, no player lookups happen and nothing is synced.
        if (watching.isEmpty()) {
            return;
        }
        watching.removeIf(id -> {
            // A player is dropped when offline, when showing another menu, or when their terminal
            // menu is on a different host.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            return p == null || !(p.containerMenu instanceof TerminalMenu menu) || !menu.owns(host);
        });
        // This still runs when the removal above has just emptied the set.
        viewers.sync(level, host);
    }
}

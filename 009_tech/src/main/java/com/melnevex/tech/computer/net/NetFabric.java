package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.grid.Grid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

public final class NetFabric {

    private NetFabric() {}

    /**
     * Delivers the frame to every nic reachable through any of the sender's segments, save
     * {@code from}; each gets at most one copy. Returns how many nics accepted it.
     */
    static int send(Nic from, Frame frame) {
        ServerLevel level = from.level();
        // Identity set so a NIC reachable via two segments gets one copy, and the sender is never
        // delivered to itself.
        Set<Nic> reached = Collections.newSetFromMap(new IdentityHashMap<>());
        reached.add(from);
        int heard = 0;
        for (Object segment : from.segments())
            for (Nic nic : members(level, segment))
                if (reached.add(nic) && nic.accepts(frame)) {
                    nic.deliver(frame);
                    heard++;
                }
        return heard;
    }

    /**
     * A host's nics on every face, or the nics of the loaded hosts plugged into a grid on their
     * plugged faces.
     */
    public static List<Nic> members(@Nullable ServerLevel level, Object segment) {
        if (segment instanceof NetHost host) return host.nics(null);
        if (level == null || !(segment instanceof Grid grid)) return List.of();
        List<Nic> out = new ArrayList<>();
        for (DataNetwork.Plug plug : DataNetwork.plugs(level, grid)) {
            // Unloaded positions are skipped so sending never loads chunks.
            if (!level.isLoaded(plug.pos())) continue;
            if (level.getBlockEntity(plug.pos()) instanceof NetHost host)
                out.addAll(host.nics(plug.face()));
        }
        return out;
    }
}

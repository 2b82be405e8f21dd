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

/**
 * Frame delivery between cards: walks the loaded segments around a card and falls back on learned
 * links for peers the walk cannot reach.
 */
public final class NetFabric {
    private NetFabric() {
    }

    /**
     * The result of a fabric walk: the cards reached, and whether any segment was open (an
     * {@link #EDGE} or an incomplete Grid).
     */
    public record Walk(List<Nic> cards, boolean open) {
    }

    /**
     * Marker segment for an unloaded edge; a walk that meets it is open.
     */
    public static final Object EDGE = new Object() {
        @Override
        public String toString() {
            return "unloaded edge";
        }
    };

    /**
     * Carry a frame out of {@code from}: to every card a walk reaches if {@code from} is attached,
     * then along its learned links. Returns how many cards took it.
     */
    static int send(Nic from, Frame frame) {
        // Identity sets are used so that cards are compared by instance and not by any equals
        // method.
        Set<Nic> reached = Collections.newSetFromMap(new IdentityHashMap<>());
        // The sender is marked as reached so it never gets its own frame back.
        reached.add(from);
        int heard = 0;
        boolean loaded = from.owner().attached();
        NetLinks links = from.links();
        // A detached sender cannot walk, since its segments may not be loaded, so it falls back
        // only on learned links.
        if (loaded) for (Nic nic : walk(from).cards()) {
            if (!reached.add(nic)) continue;
            // Each peer the walk reaches becomes a link, so it can still be reached later if it
            // unloads.
            if (links != null) links.link(from, nic); // remember the peer as a link
            if (deliver(nic, frame)) heard++;
        }
        // Learned links reach peers the walk could not.
        if (links != null) for (Nic nic : links.of(from)) {
            if (loaded && nic.owner().attached()) continue; // the walk already covered attached peers
            if (!reached.add(nic)) continue;
            if (deliver(nic, frame)) heard++;
        }
        return heard;
    }

    private static boolean deliver(Nic nic, Frame frame) {
        if (!nic.online() || !nic.accepts(frame)) return false;
        // Checking online and accepts before delivering means only accepted frames call the
        // owner's arriving hook and count as heard.
        nic.deliver(frame);
        return true;
    }

    /**
     * Collects the cards on every segment of {@code from}, each once, and notes whether any
     * segment was open.
     */
    public static Walk walk(Nic from) {
        ServerLevel level = from.level();
        List<Nic> out = new ArrayList<>();
        Set<Nic> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean open = false;
        for (Object segment : from.segments()) {
            // The segment is still scanned for members even when open, so the walk gives partial
            // results and not none.
            if (segment == EDGE || (segment instanceof Grid grid && grid.incomplete())) open = true;
            for (Nic nic : members(level, segment)) if (seen.add(nic)) out.add(nic);
        }
        return new Walk(out, open);
    }

    /**
     * The cards on one segment: a host's own cards, or those of the loaded plugs on a grid.
     */
    public static List<Nic> members(@Nullable ServerLevel level, Object segment) {
        if (segment instanceof NetHost host) return host.nics(null);
        if (level != null && segment instanceof Grid grid) {
            List<Nic> out = new ArrayList<>();
            for (DataNetwork.Plug plug : DataNetwork.plugs(level, grid)) {
                // The isLoaded check comes first so that getBlockEntity never loads a chunk.
                if (level.isLoaded(plug.pos()) && level.getBlockEntity(plug.pos()) instanceof NetHost host) {
                    // Only the cards facing the plug's side join, which for an exchange means its
                    // back face.
                    out.addAll(host.nics(plug.face()));
                }
            }
            return out;
        }
        return List.of();
    }
}

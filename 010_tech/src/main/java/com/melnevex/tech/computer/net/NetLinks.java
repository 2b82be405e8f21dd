package com.melnevex.tech.computer.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Learned links between cards, so traffic can still reach peers that a walk cannot.
 *
 * <p>A link is kept on both ends, and a card may have many. A card whose {@code id} is null never
 * takes a link.
 */
public final class NetLinks {
    // Each link stored once per end, keyed by the far card's id so iteration has a stable order.
    private final Map<Nic, TreeMap<String, Nic>> links = new IdentityHashMap<>();

    public void link(Nic a, Nic b) {
        if (a == b || a.id() == null || b.id() == null) return;
        // A card has only one link per far id, so a newer card with the same id replaces the old
        // one.
        links.computeIfAbsent(a, k -> new TreeMap<>()).put(b.id(), b);
        links.computeIfAbsent(b, k -> new TreeMap<>()).put(a.id(), a);
    }

    public void unlink(Nic a, Nic b) {
        TreeMap<String, Nic> la = links.get(a);
        TreeMap<String, Nic> lb = links.get(b);
        // A link is removed only if it still points to this instance, so a replacement card with
        // the same id is left alone.
        if (la != null && b.id() != null && la.get(b.id()) == b) la.remove(b.id());
        if (lb != null && a.id() != null && lb.get(a.id()) == a) lb.remove(a.id());
    }

    /** Drop every link of {@code card}. */
    public void forget(Nic card) {
        TreeMap<String, Nic> mine = links.remove(card);
        if (mine == null) return;
        // The entry of card is removed first, so the unlink calls only clear the reverse links
        // held by the other cards.
        for (Nic other : mine.values()) unlink(other, card);
    }

    public List<Nic> of(Nic card) {
        TreeMap<String, Nic> mine = links.get(card);
        // A copy is returned, so callers can link or unlink while iterating over it.
        return mine == null ? List.of() : new ArrayList<>(mine.values());
    }

    /** Every card that has a link entry. */
    public List<Nic> cards() {
        return new ArrayList<>(links.keySet());
    }

    /**
     * Walks from {@code card}, links it to every peer found and drops links to peers no longer
     * found, except unloaded peers when the walk was open.
     */
    public void refresh(Nic card) {
        if (card.id() == null || !card.owner().attached()) return;
        NetFabric.Walk walk = NetFabric.walk(card);
        Set<Nic> found = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Nic n : walk.cards()) {
            if (n == card) continue;
            found.add(n);
            link(card, n);
        }
        // An open walk cannot rule out a peer that is not attached
        for (Nic other : of(card)) {
            if (found.contains(other)) continue;
            // A peer that has unloaded may still be out of reach of an open walk, so its link is
            // kept and not dropped.
            if (!other.owner().attached() && walk.open()) continue;
            unlink(card, other);
        }
    }
}

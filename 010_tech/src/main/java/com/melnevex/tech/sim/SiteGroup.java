package com.melnevex.tech.sim;

import java.util.ArrayList;
import java.util.List;

/**
 * Several sites advanced together, in lookahead windows, each window running every site in
 * id order.
 */
public final class SiteGroup {
    private final List<Site> sites = new ArrayList<>();
    private final long lookahead;
    private long now;

    public SiteGroup(long lookahead, long now) {
        // Each window length is at most lookahead ticks, so a lookahead of zero would never move
        // now forward.
        if (lookahead < 1) throw new IllegalArgumentException("a link needs at least a tick of latency");
        this.lookahead = lookahead;
        this.now = now;
    }

    public void add(Site site) {
        if (site.now() != now) throw new IllegalArgumentException("site " + site.id()
                + " is at " + site.now() + ", the group at " + now);
        int at = 0;
        while (at < sites.size() && sites.get(at).id() < site.id()) at++;
        sites.add(at, site);
    }

    public List<Site> sites() { return List.copyOf(sites); }
    public long now() { return now; }

    /** Advance every site to {@code to}, in lookahead windows. */
    public void advance(long to) {
        while (now < to) {
            long end = Math.min(to, now + lookahead);
            // Each site runs to the end of the window before the next site starts; sites interact
            // only at window boundaries.
            for (Site site : sites) site.advance(end);
            now = end;
        }
    }
}

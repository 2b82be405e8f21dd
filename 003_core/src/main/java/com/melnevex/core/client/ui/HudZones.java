package com.melnevex.core.client.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where HUD pieces sit on screen, so pieces from different mods stay out of each other's way.
 * A piece claims its rectangle each frame; another piece asks how far right it may reach in a
 * band of rows without running into anyone else's claim.
 */
public final class HudZones {

    /** A claimed rectangle, in GUI pixels. */
    public record Zone(int left, int top, int right, int bottom) {
        boolean overlapsRows(int top, int bottom) {
            // Rows are half-open: a zone ending at 10 does not overlap rows starting at 10.
            return this.top < bottom && top < this.bottom;
        }
    }

    /**
     * Keyed by piece id, so a claim replaces that piece's previous one.
     */
    private static final Map<Object, Zone> ZONES = new ConcurrentHashMap<>();

    private HudZones() {
    }

    /**
     * The right edge a piece {@code id} may use in rows {@code top} to {@code bottom}: {@code right}
     * itself, or less, keeping {@code gap} pixels from any other piece claimed there that starts
     * left of it.
     */
    public static int leftOf(int right, int top, int bottom, int gap, Object id) {
        int edge = right;
        for (Map.Entry<Object, Zone> e : ZONES.entrySet()) {
            Zone z = e.getValue();
            // A piece's own claim never limits it.
            if (e.getKey().equals(id) || !z.overlapsRows(top, bottom)) continue;
            // Only zones starting left of the edge and reaching within gap of it pull it in. For
            // example, right 200, gap 4 and a zone at 150..198 give 146.
            if (z.left() < edge && z.right() > edge - gap) edge = Math.min(edge, z.left() - gap);
        }
        return edge;
    }
}

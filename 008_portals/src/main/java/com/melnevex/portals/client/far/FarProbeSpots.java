package com.melnevex.portals.client.far;

import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.far.FarTerrainService;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the far terrain probe looks from, found by measuring the planet's own columns on a
 * grid; any planet, classic or tall. The vista is low dry ground looking at its target, the
 * steepest rise seen from low ground between {@link #NEAR} and {@link #FAR} blocks away; the
 * summit is the highest dry ground and below the lowest point {@link #AROUND} blocks from it; the
 * sea is the deepest water. Every place keeps {@link #edge} blocks from the tile's border.
 */
record FarProbeSpots(FarProbeSpots.Place vista, FarProbeSpots.Place target, FarProbeSpots.Place summit,
                     FarProbeSpots.Place below, FarProbeSpots.Place sea) {

    /** Measurement stride of the grid. */
    static final int STEP = 48;
    static final int NEAR = 192;
    static final int FAR = 640;
    static final int AROUND = 256;
    /** A vista stands at most this high over the sea. */
    static final int LOW_MAX = 90;
    static final int SEA = 63;

    /** One measured site: its place and the ground height found there. */
    record Place(int x, int z, int ground) {
        int altitude() {
            return ground - SEA;
        }
    }

    static FarProbeSpots pick(PlanetModel model) {
        int wx = model.settings().blocksX();
        int wz = model.settings().blocksZ();
        int edge = edge(wx, wz);
        List<Place> land = new ArrayList<>();
        Place summit = null;
        Place sea = null;
        for (int z = STEP / 2; z < wz; z += STEP) {
            for (int x = STEP / 2; x < wx; x += STEP) {
                FarTerrainService.Surface c = FarTerrainService.surface(model, x, z);
                Place here = new Place(x, z, c.ground());
                boolean inside = inside(x, z, wx, wz, edge);
                if (!c.water()) {
                    land.add(here);
                    if (inside && (summit == null || here.ground() > summit.ground())) {
                        summit = here;
                    }
                } else if (inside && (sea == null || here.ground() < sea.ground())) {
                    sea = here;
                }
            }
        }
        if (summit == null || sea == null) {
            throw new IllegalStateException("no " + (summit == null ? "dry land" : "sea")
                    + " found on the planet's " + STEP + "-block grid");
        }
        int highLine = SEA + Math.max(1, summit.altitude() / 2);
        Place vista = null;
        Place target = null;
        double steepest = Double.NEGATIVE_INFINITY;
        for (Place low : land) {
            if (low.altitude() < 1 || low.altitude() > LOW_MAX || !inside(low.x(), low.z(), wx, wz, edge)) {
                continue;
            }
            for (Place high : land) {
                if (high.ground() < highLine) {
                    continue;
                }
                int dx = wrap(high.x() - low.x(), wx);
                int dz = wrap(high.z() - low.z(), wz);
                double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (distance < NEAR || distance > FAR) {
                    continue;
                }
                double angle = Math.atan2(high.ground() - low.ground(), distance);
                if (angle > steepest) {
                    steepest = angle;
                    vista = low;
                    // Kept at the wrapped offset, so the view points the short way across the seam.
                    target = new Place(low.x() + dx, low.z() + dz, high.ground());
                }
            }
        }
        if (vista == null) {
            // No rise in reach: look from the summit's foot toward the summit itself.
            vista = lowestAround(model, summit, AROUND);
            target = summit;
        }
        return new FarProbeSpots(vista, target, summit, lowestAround(model, summit, AROUND), sea);
    }

    /** Distance a place keeps from the border: 320 blocks, less on small planets. */
    static int edge(int wx, int wz) {
        return Math.min(320, Math.min(wx, wz) / 8);
    }

    static boolean inside(int x, int z, int wx, int wz, int edge) {
        return x >= edge && x < wx - edge && z >= edge && z < wz - edge;
    }

    /** The lowest of eight compass points at the given distance. */
    private static Place lowestAround(PlanetModel model, Place centre, int distance) {
        Place lowest = null;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            int x = centre.x() + (int) Math.round(Math.cos(angle) * distance);
            int z = centre.z() + (int) Math.round(Math.sin(angle) * distance);
            int ground = FarTerrainService.surface(model, x, z).ground();
            if (lowest == null || ground < lowest.ground()) {
                lowest = new Place(x, z, ground);
            }
        }
        return lowest;
    }

    /** The signed shortest distance across the wrap. */
    static int wrap(int d, int size) {
        return Math.floorMod(d + size / 2, size) - size / 2;
    }
}

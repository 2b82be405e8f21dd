package com.melnevex.portals.client.far;

import com.melnevex.portals.client.PortalTallProbe.Spots;
import com.melnevex.portals.client.PortalTallProbe.Spots.Place;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.far.FarTerrainService;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the far terrain probe looks from, measured as the tall probe's {@link Spots} are, on
 * the surface of any planet, classic or tall: the vista is low dry ground looking at its target,
 * the steepest rise from it ({@link Spots#rise}); the summit is the highest dry ground and below
 * the lowest point 256 blocks from it; the sea is the deepest water.
 */
record FarProbeSpots(Place vista, Place target, Place summit, Place below, Place sea) {

    static FarProbeSpots pick(PlanetModel model) {
        int wx = model.settings().blocksX();
        int wz = model.settings().blocksZ();
        List<Place> land = new ArrayList<>();
        Place summit = null;
        Place sea = null;
        // Samples the middle of each STEP-sized square.
        for (int z = Spots.STEP / 2; z < wz; z += Spots.STEP) {
            for (int x = Spots.STEP / 2; x < wx; x += Spots.STEP) {
                FarTerrainService.Surface c = FarTerrainService.surface(model, x, z);
                Place here = new Place(x, z, c.ground());
                // All dry samples feed the rise search, but only samples inside count for the
                // summit and the sea.
                boolean inside = Spots.inside(x, z, wx, wz);
                if (!c.water()) {
                    land.add(here);
                    // Strict > keeps the first sample found among equally high ones.
                    if (inside && (summit == null || here.ground() > summit.ground())) {
                        summit = here;
                    }
                } else if (inside && (sea == null || here.ground() < sea.ground())) {
                    sea = here;
                }
            }
        }
        // The probe needs both a summit and a sea; a planet lacking either fails here.
        if (summit == null || sea == null) {
            throw new IllegalStateException("no " + (summit == null ? "dry land" : "sea")
                    + " found on the planet's " + Spots.STEP + "-block grid");
        }
        // High ground stands at least half the summit's height over the sea.
        int highLine = 63 + Math.max(1, (summit.ground() - 63) / 2);
        Place[] rise = Spots.rise(land, land.stream().filter(p -> p.ground() >= highLine).toList(), wx, wz);
        // The lowest point within 256 blocks of the summit.
        Place below = Spots.lowestAround(model, summit, 256);
        // No rise in reach: look from the summit's foot toward the summit itself.
        return rise == null ? new FarProbeSpots(below, summit, summit, below, sea)
                : new FarProbeSpots(rise[0], rise[1], summit, below, sea);
    }
}

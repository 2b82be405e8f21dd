package com.melnevex.portals.client.sound;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Collection;
import java.util.Objects;

/**
 * Routing a sound from another world to the listener through one doorway, or
 * through two chained doorways.
 */
public final class DoorwayRoutes {
    /**
     * The preferred route is kept while its score stays at least this share of
     * the best score.
     */
    public static final double KEEP_SHARE = 0.85;

    private DoorwayRoutes() {}

    /**
     * One portal face: which world its element sits in, and its frame.
     *
     * @param <K> the world key
     */
    public record Link<K>(String id, K nearWorld, PortalFrame near, K farWorld, PortalFrame far) {
        public Link {
            Objects.requireNonNull(id);
            Objects.requireNonNull(nearWorld);
            Objects.requireNonNull(near);
            Objects.requireNonNull(farWorld);
            Objects.requireNonNull(far);
        }
    }

    /**
     * A route and its gain. For two hops the hearing is the one through the
     * first doorway, aimed at where the second doorway's hearing lands.
     */
    public record Route(String key, DoorwayAcoustics.Heard heard, double gain, int hops) {
        public Vec3d position() {
            return heard.position();
        }

        public Vec3d direction() {
            return heard.direction();
        }

        public double path() {
            return heard.path();
        }

        /**
         * The gain with a linear falloff over {@code range}; an infinite or
         * non-positive range applies no falloff.
         */
        public double score(double range) {
            // A route beyond the range scores zero but is still considered, so the best route can
            // have score zero.
            double distance = Double.isInfinite(range) || range <= 0
                    ? 1.0
                    : Math.max(0.0, 1.0 - heard.path() / range);
            return gain * distance;
        }
    }

    /**
     * The best-scoring route from the listener into the world the source lives
     * in, or null when there is none. {@code preferred} names the incumbent
     * route, kept while it scores within {@link #KEEP_SHARE} of the best.
     */
    public static <K> Route best(Collection<Link<K>> links, K listenerWorld, Vec3d listener,
            K sourceWorld, Vec3d source, int maxHops, String preferred, double range) {
        // Same-world sounds need no route; callers play them directly.
        if (links == null || links.isEmpty() || listenerWorld == null || sourceWorld == null
                || listenerWorld.equals(sourceWorld) || listener == null || source == null) {
            return null;
        }
        Route best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        Route kept = null;
        for (Link<K> outerIn : links) {
            // Only doorways leaving the listener's world for a different one start a route.
            if (!outerIn.nearWorld().equals(listenerWorld)
                    || outerIn.farWorld().equals(listenerWorld)) {
                continue;
            }
            // Source world reached directly: one hop, and no second hop is tried through this
            // doorway.
            if (outerIn.farWorld().equals(sourceWorld)) {
                DoorwayAcoustics.Heard heard = DoorwayAcoustics
                        .hear(outerIn.near(), outerIn.far(), listener, source);
                if (heard == null) {
                    continue;
                }
                Route route = new Route(outerIn.id(), heard, heard.gain(), 1);
                double score = route.score(range);
                if (score > bestScore) { best = route; bestScore = score; }
                if (route.key().equals(preferred)) { kept = route; }
                continue;
            }
            if (maxHops < 2) {
                continue;
            }
            // Where does the listener appear, heard through the first doorway?
            Vec3d bent = PortalTransform.between(outerIn.near(), outerIn.far())
                    .mapPosition(listener);
            for (Link<K> outerOut : links) {
                if (!outerOut.nearWorld().equals(outerIn.farWorld())
                        || !outerOut.farWorld().equals(sourceWorld)
                        || outerOut.farWorld().equals(outerOut.nearWorld())) {
                    // Doorways within one world are not used as the second hop.
                    continue;
                }
                // The second doorway is heard first, so the first doorway can aim at where that
                // hearing lands.
                DoorwayAcoustics.Heard inner = DoorwayAcoustics.hear(
                        outerOut.near(), outerOut.far(), bent, source);
                if (inner == null) {
                    continue;
                }
                DoorwayAcoustics.Heard outer = DoorwayAcoustics.hear(
                        outerIn.near(), outerIn.far(), listener, inner.position());
                if (outer == null) {
                    continue;
                }
                // Two-hop keys join the doorway ids with ">", and the preferred key must match
                // this form to be kept.
                Route route = new Route(outerIn.id() + ">" + outerOut.id(),
                        outer,
                        outer.gain() * inner.gain(),
                        2);
                double score = route.score(range);
                if (score > bestScore) { best = route; bestScore = score; }
                if (route.key().equals(preferred)) { kept = route; }
            }
        }
        // Keep the incumbent unless the best beats it by enough.
        if (kept != null && kept != best && kept.score(range) >= KEEP_SHARE * bestScore) {
            return kept;
        }
        return best;
    }

    /**
     * Whether any chain of doorways joins the two worlds, without checking
     * positions.
     */
    public static <K> boolean joined(Collection<Link<K>> links, K listenerWorld, K sourceWorld,
            int maxHops) {
        // Unlike best, this does not reject doorways whose second hop stays inside one world, so
        // it can report a join best would not use.
        if (links == null || listenerWorld == null || sourceWorld == null
                || listenerWorld.equals(sourceWorld)) {
            return false;
        }
        for (Link<K> outerIn : links) {
            if (!outerIn.nearWorld().equals(listenerWorld)
                    || outerIn.farWorld().equals(listenerWorld)) {
                continue;
            }
            if (outerIn.farWorld().equals(sourceWorld)) {
                return true;
            }
            if (maxHops < 2) {
                continue;
            }
            for (Link<K> outerOut : links) {
                if (outerOut.nearWorld().equals(outerIn.farWorld())
                        && outerOut.farWorld().equals(sourceWorld)) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.melnevex.portals.soundrelay;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Who can hear a world sound, given the portals that connect them.
 */
public final class SoundViewers {
    private SoundViewers() {
    }

    /** A player watching the source's chunk from their own world, under the given label. */
    public record Holding<P>(P player, ResourceKey<Level> world, long label) {
    }

    /** A player who hears the sound, and the position they hear it from. */
    public record Heard<P>(P player, Vec3d position) {
    }

    /**
     * The far doorways, up to two hops away, that a sound in {@code world} at
     * {@code source} comes out of.
     */
    public static List<PortalEndpoint> doorways(
            Collection<PortalEndpoint> endpoints,
            ResourceKey<Level> world,
            Vec3d source,
            double range,
            int maxHops) {
        List<PortalEndpoint> found = new ArrayList<>();
        // Every guard gives a fresh empty list, never null.
        if (endpoints == null || endpoints.isEmpty() || world == null || source == null || maxHops < 1) {

            return found;
        }

        // With duplicate ids the last endpoint wins as a link target.
        Map<Identifier, PortalEndpoint> byId = new HashMap<>();
        for (PortalEndpoint endpoint : endpoints) {
            byId.put(endpoint.id(), endpoint);
        }

        for (PortalEndpoint aperture : endpoints) {
            if (!aperture.open() || !aperture.dimension().equals(world)) {

                continue;
            }

            PortalEndpoint exit = partner(byId, aperture);
            if (exit == null || exit.dimension().equals(world)) {

                continue;
            }

            // The range is widened by half the frame's diagonal, so a sound
            // near any part of the frame counts.
            if (aperture.center().subtract(source).length() > range + halfDiagonal(aperture.frame())) {
                continue;
            }

            add(found, exit);
            if (maxHops < 2) {
                continue;
            }

            // Second hop: other open portals within 64 blocks of the exit, in
            // the exit's world, leading on to a third world.
            for (PortalEndpoint segment : endpoints) {
                if (!segment.open() || !segment.dimension().equals(exit.dimension())
                        || segment.id().equals(exit.id())
                        || segment.center().subtract(exit.center()).length() > 64.0) {

                    continue;
                }

                PortalEndpoint onward = partner(byId, segment);
                // A world is never reached back through the second hop, and a portal looping into
                // its own world adds nothing.
                if (onward != null && !onward.dimension().equals(segment.dimension())
                        && !onward.dimension().equals(world)) {
                    add(found, onward);
                }
            }
        }

        return found;
    }

    /**
     * The players who can hear, and where they hear it from. Each player is
     * kept once, with the holding whose position is nearest a doorway.
     */
    public static <P> List<Heard<P>> hear(
            Collection<PortalEndpoint> endpoints,
            ResourceKey<Level> world,
            Vec3d source,
            long chunk,
            double range,
            int maxHops,
            Collection<Holding<P>> holdings) {
        // Empty holdings or portals, a missing world or source, or fewer than one hop give an
        // empty immutable list.
        if (holdings == null || holdings.isEmpty() || endpoints == null || endpoints.isEmpty()
                || world == null || source == null || maxHops < 1) {

            return List.of();
        }

        // Keyed by label: the doorways depend only on the relabelled source.
        Map<Long, List<PortalEndpoint>> reachesCache = new HashMap<>();

        Map<P, Heard<P>> received = new LinkedHashMap<>();
        Map<P, Double> distances = new HashMap<>();

        for (Holding<P> holding : holdings) {
            // The viewer's own world is the vanilla client's job.
            if (holding.world().equals(world)) {
                continue;
            }

            Vec3d from = relabel(source, chunk, holding.label());

            List<PortalEndpoint> firsts = reachesCache.computeIfAbsent(holding.label(),
                    bucket -> doorways(endpoints, world, from, range, maxHops));
            if (!reaches(firsts, holding.world())) {
                continue;
            }

            // Ties keep the holding seen first, because only a strictly nearer doorway replaces
            // it.
            double nearest = nearestDoorway(endpoints, world, from);
            Double kept = distances.get(holding.player());
            if (kept != null && !(nearest < kept)) {
                continue;
            }

            distances.put(holding.player(), nearest);
            // LinkedHashMap keeps each player at their first position in the result even when a
            // later holding replaces them.
            received.put(holding.player(), new Heard<>(holding.player(), from));
        }

        return List.copyOf(received.values());
    }

    /**
     * Shifts the source by the chunk offset between its own chunk and the
     * chunk the viewer labelled it with.
     */
    public static Vec3d relabel(Vec3d source, long chunk, long label) {
        if (chunk == label) {
            return source;
        }

        // Chunk 3 labelled as chunk 5 moves the source +32 on that axis; y never changes.
        return new Vec3d(
                source.x() + 16.0 * (ChunkPos.getX(label) - ChunkPos.getX(chunk)),
                source.y(),
                source.z() + 16.0 * (ChunkPos.getZ(label) - ChunkPos.getZ(chunk)));
    }

    private static boolean reaches(List<PortalEndpoint> firsts, ResourceKey<Level> world) {
        for (PortalEndpoint first : firsts) {
            if (first.dimension().equals(world)) {
                return true;
            }
        }

        return false;
    }

    private static double nearestDoorway(Collection<PortalEndpoint> endpoints, ResourceKey<Level> world, Vec3d at) {
        double nearest = Double.POSITIVE_INFINITY;

        for (PortalEndpoint aperture : endpoints) {
            if (aperture.open() && aperture.dimension().equals(world)) {
                nearest = Math.min(nearest, aperture.center().subtract(at).length());
            }
        }

        // Stays positive infinity when no open portal is in that world.
        return nearest;
    }

    /**
     * The open endpoint this one links to, only if that endpoint links back.
     */
    private static PortalEndpoint partner(Map<Identifier, PortalEndpoint> byId, PortalEndpoint aperture) {
        if (aperture.link().isEmpty()) {
            return null;
        }

        PortalEndpoint exit = byId.get(aperture.link().get());
        if (exit == null || !exit.open()) {
            return null;
        }

        // A one-way link yields null, so both ends must point at each other.
        return !exit.link().filter(aperture.id()::equals).isEmpty() ? exit : null;
    }

    /**
     * Linear scan keeps the first endpoint found for each id and preserves discovery order.
     */
    private static void add(List<PortalEndpoint> found, PortalEndpoint exit) {
        for (PortalEndpoint existing : found) {
            if (existing.id().equals(exit.id())) {
                return;
            }
        }

        found.add(exit);
    }

    static double halfDiagonal(PortalFrame frame) {
        return 0.5 * Math.sqrt(frame.width() * frame.width() + frame.height() * frame.height());
    }
}

package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

/// Pure preview of a portal crossing.
///
/// It detects the crossing and maps the body state through
/// [com.melnevex.portals.portal.PortalTransform], but it never loads a level or
/// mutates an entity.
public final class CrossingPlanner {
    /// Minimum depth in front of the exit plane for the predicted arrival.
    public static final double ARRIVAL_CLEARANCE = 0.001D;

    /// Squared speed at or below which motion counts as none.
    private static final double MIN_MOTION = 1e-08;

    /**
     * Static utility; never instantiated.
     */
    private CrossingPlanner() {
    }

    /// The endpoint to draw and the body state after the crossing.
    ///
    /// @param applyCooldown whether the crossing should apply a re-entry cooldown.
    public record Plan(
            PortalEndpoint destination,
            Vec3d position,
            Vec3d velocity,
            float yaw,
            float pitch,
            boolean applyCooldown
    ) {
        /**
         * Rejects null and non-finite vectors so no consumer of a Plan has to check them.
         */
        public Plan {
            if (destination == null || position == null || velocity == null) {
                throw new IllegalArgumentException("a crossing plan needs a destination, a position and a velocity");
            }
            if (!position.isFinite() || !velocity.isFinite()) {
                throw new IllegalArgumentException("a crossing plan cannot contain a non-finite vector");
            }
        }
    }

    /// Convenience overload for an optional destination.
    public static Optional<Plan> plan(final PortalEndpoint source,
                                      final Optional<PortalEndpoint> destination,
                                      final Vec3d from,
                                      final Vec3d to,
                                      final Vec3d velocity,
                                      final float yaw,
                                      final float pitch) {
        if (destination.isEmpty()) {
            return Optional.empty();
        }
        return plan(source, destination.get(), from, to, velocity, yaw, pitch);
    }

    /**
     * Returns empty for null inputs, a portal linked to itself, no crossing on the segment, no
     * usable motion, or a non-finite result.
     */
    public static Optional<Plan> plan(final PortalEndpoint source,
                                      final PortalEndpoint destination,
                                      final Vec3d from,
                                      final Vec3d to,
                                      final Vec3d velocity,
                                      final float yaw,
                                      final float pitch) {
        if (source == null || destination == null || from == null || to == null) {
            return Optional.empty();
        }
        // A portal linked to itself would send the body back through the portal it just entered.
        if (source.id().equals(destination.id())) {
            return Optional.empty();
        }

        final PortalFrame sourceFrame = source.frame();
        final PortalFrame destinationFrame = destination.frame();
        final java.util.Optional<PortalCrossingDetector.Hit> hit =
                PortalCrossingDetector.detect(sourceFrame, from, to);
        if (hit.isEmpty()) {
            return Optional.empty();
        }

        final PortalTransform transform = PortalTransform.between(sourceFrame, destinationFrame);
        // The travelled segment is the fallback motion when the reported velocity is absent,
        // non-finite, too small, or moving away from the source.
        final Vec3d travel = to.subtract(from);
        // Prefer the reported velocity when it moves into the source portal; otherwise use the travelled segment.
        final Vec3d motion =
                velocity != null
                        && velocity.isFinite()
                        && velocity.lengthSquared() > MIN_MOTION
                        && velocity.dot(sourceFrame.normal()) < 0.0D
                        ? velocity
                        : travel;
        // Even the fallback can be near zero, as when from and to coincide; with no direction
        // there is nothing to map.
        if (!motion.isFinite() || motion.lengthSquared() <= MIN_MOTION) {
            return Optional.empty();
        }

        final Vec3d mappedArrival = transform.mapPosition(to);
        final Vec3d destinationLocal = destinationFrame.localOf(mappedArrival);
        // Pushes the arrival at least ARRIVAL_CLEARANCE in front of the exit plane so the body
        // does not start on or behind it; a local z of -0.2 becomes 0.001.
        final double depth = Math.max(destinationLocal.z(), ARRIVAL_CLEARANCE);
        final Vec3d position =
                destinationFrame.pointOf(destinationLocal.x(), destinationLocal.y(), depth);

        final Vec3d exitVelocity = transform.mapVelocity(motion);
        if (!position.isFinite() || !exitVelocity.isFinite()) {
            return Optional.empty();
        }
        return Optional.of(new Plan(
                destination,
                position,
                exitVelocity,
                transform.mapYaw(yaw),
                transform.mapPitch(yaw, pitch),
                true
        ));
    }
}

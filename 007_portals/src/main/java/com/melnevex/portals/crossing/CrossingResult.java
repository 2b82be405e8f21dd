/*
 * Immutable reply to one crossing request, tagged with the request's sequence so the requester can
 * match it. Each factory sets its status and fills the optionals to fit. transferred carries the
 * portal, position and velocity, rejected carries position and velocity without a portal, notReady
 * carries only the portal, and ignored carries none. Yaw and pitch are present in every variant.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/// The server's answer to one crossing request.
public record CrossingResult(
        int sequence,
        Status status,
        Optional<Identifier> portal,
        Optional<Vec3d> position,
        Optional<Vec3d> velocity,
        float yaw,
        float pitch
) {
    public enum Status {
        /// The entity was transferred; [#position] and [#velocity] are authoritative.
        TRANSFERRED,
        /// The server refused the crossing; position and velocity carry the server's state.
        REJECTED,
        /// No transfer took place.
        IGNORED,
        /// The destination is not ready yet; this is not a final answer.
        NOT_READY
    }

    /**
     * No position is set, so isAuthoritative is false for an ignored result.
     */
    public static CrossingResult ignored(final int sequence, final float yaw, final float pitch) {
        return new CrossingResult(
                sequence,
                Status.IGNORED,
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                yaw,
                pitch
        );
    }

    /**
     * The server's own position and velocity are included so the receiver can fall back to them
     * after a refusal.
     */
    public static CrossingResult rejected(final int sequence, final Vec3d position, final Vec3d velocity,
                                          final float yaw, final float pitch) {
        return new CrossingResult(
                sequence,
                Status.REJECTED,
                Optional.empty(),
                Optional.of(position),
                Optional.of(velocity),
                yaw,
                pitch
        );
    }

    public static CrossingResult notReady(final int sequence, final Identifier portal,
                                          final float yaw, final float pitch) {
        return new CrossingResult(
                sequence,
                Status.NOT_READY,
                Optional.of(portal),
                Optional.empty(),
                Optional.empty(),
                yaw,
                pitch
        );
    }

    public static CrossingResult transferred(
            final int sequence,
            final Identifier portal,
            final Vec3d position,
            final Vec3d velocity,
            final float yaw,
            final float pitch
    ) {
        return new CrossingResult(
                sequence,
                Status.TRANSFERRED,
                Optional.of(portal),
                Optional.of(position),
                Optional.of(velocity),
                yaw,
                pitch
        );
    }

    /**
     * Through the factories, this is true only for TRANSFERRED and REJECTED, the two statuses that
     * carry a position.
     */
    public boolean isAuthoritative() {
        return position.isPresent();
    }
}

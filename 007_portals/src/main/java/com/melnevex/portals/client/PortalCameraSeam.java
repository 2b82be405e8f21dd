package com.melnevex.portals.client;

import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Remembers which portal frame the camera eye was last treated as crossing, so the
 * view keeps using that frame from one frame to the next.
 */
public final class PortalCameraSeam {

    private ResourceKey<Level> dimension;
    private Vec3d previous;
    private Identifier crossedId;

    /**
     * Resolve the portal the eye is passing through, if any.
     *
     * <p>The last and current eye positions form the camera step. A frame already held is
     * kept while the eye stays close to its plane; otherwise the earliest frame crossed by
     * the step is taken, and failing that any frame whose aperture the eye straddles.</p>
     */
    public Optional<PortalEndpoint> observe(ResourceKey<Level> currentDimension,
                                            Vec3d eye,
                                            Collection<PortalEndpoint> endpoints) {
        // A change of dimension or a non-finite eye drops all state, because positions from
        // another level would give a bogus step.
        if (!currentDimension.equals(dimension) || !eye.isFinite()) {
            reset();
            dimension = currentDimension;
        }

        PortalEndpoint held = find(endpoints, crossedId);
        if (held != null) {
            double distance = held.frame().signedDistance(eye);
            // Hysteresis: a held frame is kept from 0.2 in front of its plane to 0.6 behind it, so
            // small wobbles at the seam do not flip the view.
            if (distance > 0.2 || distance < -0.6) {
                held = null;
            }
        }

        boolean crossedThisFrame = false;
        // Steps longer than a plausible movement, such as teleports, are not treated as crossings.
        if (held == null && previous != null && eye.isFinite()
                && eye.subtract(previous).length() <= PortalCrossingDetector.maximumPlausibleStep()) {
            double first = Double.POSITIVE_INFINITY;
            for (PortalEndpoint endpoint : endpoints) {
                if (!usable(endpoint, currentDimension)) continue;
                Optional<PortalCrossingDetector.Hit> hit = PortalCrossingDetector.detect(
                        endpoint.frame(), previous, eye, 0.0);
                // With several frames on the path, the one hit earliest along the step wins.
                if (hit.isPresent() && hit.get().segmentFraction() < first) {
                    first = hit.get().segmentFraction();
                    held = endpoint;
                    crossedThisFrame = true;
                }
            }
        }

        // No crossing: take any frame whose plane the eye straddles inside the aperture.
        if (held == null) {
            for (PortalEndpoint endpoint : endpoints) {
                if (!usable(endpoint, currentDimension) || !insideStraddle(endpoint.frame(), eye)) {
                    continue;
                }
                held = endpoint;
                break;
            }
        }

        // Stored by id, so the next call finds the frame again even if the endpoint object was
        // replaced.
        crossedId = held == null ? null : held.id();
        // A non-finite eye is never kept as the previous point, so the next step is not measured
        // from it.
        previous = eye.isFinite() ? eye : null;

        // The frame stays held, but no portal is reported until the eye is far enough
        // behind its plane.
        if (held != null && held.frame().signedDistance(eye) > -0.08f) {
            return Optional.empty();
        }
        return Optional.ofNullable(held);
    }

    public void reset() {
        dimension = null;
        previous = null;
        crossedId = null;
    }

    private static boolean usable(PortalEndpoint endpoint, ResourceKey<Level> dimension) {
        // Only open, linked endpoints in the camera's own dimension can be taken.
        return endpoint.open() && endpoint.isLinked() && endpoint.dimension().equals(dimension);
    }

    private static boolean insideStraddle(PortalFrame frame, Vec3d eye) {
        if (!PortalSeam.straddle(frame.signedDistance(eye))) {
            return false;
        }
        return PortalFrame.insideAperture(frame.localOf(eye), 0.0);
    }

    private static PortalEndpoint find(Collection<PortalEndpoint> endpoints, Identifier id) {
        if (id == null) return null;
        for (PortalEndpoint endpoint : endpoints) {
            if (endpoint.id().equals(id)) return endpoint;
        }
        return null;
    }
}

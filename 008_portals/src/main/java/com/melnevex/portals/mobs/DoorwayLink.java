package com.melnevex.portals.mobs;

import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

/**
 * A doorway seen from its near side: both endpoints and the transforms between them.
 */
public record DoorwayLink(PortalEndpoint near, PortalEndpoint far, PortalTransform toFar, PortalTransform toNear) {
	/**
	 * Both directions are built once here, so apparent and mapPosition on the far side need no
	 * inverse at call time.
	 */
	public static DoorwayLink between(final PortalEndpoint near, final PortalEndpoint far) {
		return new DoorwayLink(
				near,
				far,
				PortalTransform.between(near.frame(), far.frame()),
				PortalTransform.between(far.frame(), near.frame()));
	}

	/**
	 * Where a far-side position appears on the near side.
	 */
	public Vec3d apparent(final Vec3d far) {
		// Takes a far-side position; passing a near-side one maps it to the wrong place.
		return toNear.mapPosition(far);
	}
}

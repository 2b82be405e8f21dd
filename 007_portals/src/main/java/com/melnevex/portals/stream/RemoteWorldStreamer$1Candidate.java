package com.melnevex.portals.stream;

import com.melnevex.portals.portal.PortalEndpoint;

/**
 * One portal aperture reached at the given recursion depth.
 */
record Candidate(PortalEndpoint aperture, int depth) {
}

/*
 * Readiness checks: a preview needs any non-negative revision, and a transfer needs the ready
 * revision to equal a non-negative current subscription.
 */
package com.melnevex.portals.client;

public final class PortalReadiness {
    private PortalReadiness() {
    }

    public static boolean previewAllowed(int readyRevision) {
        return readyRevision >= 0;
    }

    public static boolean transferAllowed(int readyRevision, int currentSubscription) {
        return currentSubscription >= 0 && readyRevision == currentSubscription;
    }
}

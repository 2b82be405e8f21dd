package com.melnevex.portals.stream;

import java.util.Set;

/**
 * Entity-metadata update policy for the remote live streamer.
 *
 * <p>Unchanged values need no action. A change whose current IDs still contain
 * every previous ID can be sent as an update; a change that drops IDs cannot be
 * expressed incrementally and needs a recreate.
 */
public final class RemoteEntityMetadata {
    private RemoteEntityMetadata() {
    }

    /**
     * UPDATE needs the current IDs to be a superset of the previous ones. Adding IDs is
     * incremental, but losing even one forces RECREATE. A null set throws.
     */
    public static Action decide(Set<Integer> previousIds, Set<Integer> currentIds, boolean valuesEqual) {
        if (valuesEqual) {
            return Action.NONE;
        }
        return currentIds.containsAll(previousIds) ? Action.UPDATE : Action.RECREATE;
    }

    public enum Action {
        NONE,
        UPDATE,
        RECREATE
    }
}

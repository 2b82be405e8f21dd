/*
 * Keeps groups of level extractors that render the same client level, keyed by level identity.
 * When one member marks a section dirty, forward repeats the mark on every other member through
 * the PortalLevelExtractorAccess accessor. join and leave maintain the groups, and leave drops a
 * group once fewer than two members remain. A static flag blocks re-entry while forwarding is
 * under way.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.mixin.PortalLevelExtractorAccess;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.extract.LevelExtractor;

/**
 * Groups level extractors that share a client level and forwards section-dirty
 * updates from one member to the others.
 */
public final class PortalRenderSlots {

    private static final Map<ClientLevel, List<LevelExtractor>> GROUPS = new IdentityHashMap<>();
    /**
     * Set for the length of forward, so any dirty mark it issues that reaches forward again
     * returns at once instead of bouncing between members.
     */
    private static boolean forwarding;
    private PortalRenderSlots() {
    }

    public static void join(ClientLevel level, LevelExtractor... extractors) {
        if (level == null) {
            return;
        }

        List<LevelExtractor> group = GROUPS.computeIfAbsent(level, ignored -> new ArrayList<>());
        for (LevelExtractor extractor : extractors) {
            // Duplicates are detected by reference, matching the identity map keyed by level.
            if (extractor != null && !containsIdentity(group, extractor)) {
                group.add(extractor);
            }
        }
    }

    public static void leave(ClientLevel level, LevelExtractor extractor) {
        List<LevelExtractor> group = GROUPS.get(level);
        if (group == null) {
            return;
        }

        group.removeIf(member -> member == extractor);
        // A lone member has nobody to forward to, so its group is dropped; a later join recreates
        // it.
        if (group.size() < 2) {
            GROUPS.remove(level);
        }
    }

    public static void forget(ClientLevel level) {
        GROUPS.remove(level);
    }

    public static void clear() {
        GROUPS.clear();
    }

    public static boolean forwarding() {
        return forwarding;
    }

    public static void forward(
            LevelExtractor source,
            ClientLevel level,
            int x,
            int y,
            int z,
            boolean playerChanged
    ) {
        if (forwarding || level == null) {
            return;
        }

        List<LevelExtractor> group = GROUPS.get(level);
        // join can leave a group with a single member, and such groups are skipped here.
        if (group == null || group.size() < 2) {
            return;
        }

        forwarding = true;
        try {
            for (LevelExtractor member : group) {
                if (member == source) {
                    continue;
                }
                // A NullPointerException from one member is swallowed so the remaining members
                // still get the update.
                try {
                    ((PortalLevelExtractorAccess) member).melnevex$setSectionDirty(x, y, z, playerChanged);
                } catch (NullPointerException ignored) {
                    // Skip members that cannot take the update.
                }
            }
        } finally {
            // The finally block clears the guard even if a member throws something other than
            // NullPointerException.
            forwarding = false;
        }
    }

    private static boolean containsIdentity(List<LevelExtractor> group, LevelExtractor extractor) {
        for (LevelExtractor member : group) {
            if (member == extractor) {
                return true;
            }
        }
        return false;
    }
}

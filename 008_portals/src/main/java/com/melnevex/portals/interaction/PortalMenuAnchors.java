package com.melnevex.portals.interaction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * What each player's open container was opened through a doorway from: the block or the entity
 * on the far side. Kept per player until the player is back on the inventory menu or leaves.
 */
final class PortalMenuAnchors {

    /** A remote container's anchor: a block position, or an entity's id. */
    record Anchor(BlockPos block, UUID entity) {}

    /**
     * One anchor per player. Pinning again replaces the previous anchor.
     */
    private static final Map<UUID, Anchor> ANCHORS = new ConcurrentHashMap<>();

    private PortalMenuAnchors() {
    }

    static void pinBlock(UUID player, BlockPos pos) {
        // Stores an immutable copy, so a mutable position changed later by the caller does not
        // move the anchor.
        ANCHORS.put(player, new Anchor(pos.immutable(), null));
    }

    static void pinEntity(UUID player, UUID entity) {
        // Exactly one of the two fields is set; the other stays null.
        ANCHORS.put(player, new Anchor(null, entity));
    }

    static void forget(UUID player) {
        ANCHORS.remove(player);
    }

    static void clear() {
        ANCHORS.clear();
    }

    static boolean isEmpty() {
        return ANCHORS.isEmpty();
    }
}

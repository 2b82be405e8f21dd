package com.melnevex.portals.net;

import com.melnevex.portals.crossing.CrossingResult;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.portal.PortalEndpoint;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The outbound half of the portal wire protocol.
 *
 * <p>Everything here sends authoritative state to one player.
 */
public interface PortalProtocol {

    /** Send a catalog update. */
    void sendCatalog(ServerPlayer player, int generation, List<DimensionDefinition> definitions);

    /** Send a portal-link update. */
    void sendPortalLinks(ServerPlayer player, int generation, List<PortalEndpoint> endpoints);

    /** Deliver the server's answer to one crossing request. */
    void sendCrossingResult(ServerPlayer player, CrossingResult result);

    /** Assign the next generation. */
    int nextGeneration();

    /**
     * Send everything a player needs: the dimensions open to them and the portals between
     * them, under one generation.
     */
    default void syncAll(ServerPlayer player, List<DimensionDefinition> definitions, List<PortalEndpoint> endpoints) {
        // Both sends share one generation so a readiness claim for it covers catalog and links
        // together.
        int generation = nextGeneration();
        sendCatalog(player, generation, definitions);
        sendPortalLinks(player, generation, endpoints);
    }

    /** Remove any state kept on behalf of a player who has gone away. */
    default void forgetViewer(UUID viewer) {
    }
}

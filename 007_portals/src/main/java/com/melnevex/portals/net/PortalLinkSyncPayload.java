package com.melnevex.portals.net;

import com.melnevex.portals.portal.PortalEndpoint;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client: snapshot of the configured portal endpoints.
 *
 * @param generation revision of this snapshot
 * @param endpoints complete configured endpoint snapshot
 */
public record PortalLinkSyncPayload(int generation, List<PortalEndpoint> endpoints)
        implements CustomPacketPayload {
    /** Largest endpoint list one payload carries. */
    public static final int MAX_ENDPOINTS = 4096;
    /** The {@code melnevex_portals:portal_link_sync} packet type. */
    public static final CustomPacketPayload.Type<PortalLinkSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "melnevex_portals", "portal_link_sync"));

    /**
     * A negative generation is rejected, so 0 is the lowest valid revision.
     */
    public PortalLinkSyncPayload {
        if (generation < 0) {
            throw new IllegalArgumentException("link generation must not be negative: " + generation);
        }
        if (endpoints == null) {
            throw new IllegalArgumentException("link endpoints must not be null");
        }
        if (endpoints.size() > MAX_ENDPOINTS) {
            throw new IllegalArgumentException("portal snapshot has " + endpoints.size()
                    + " endpoints; protocol limit is " + MAX_ENDPOINTS);
        }
        // Takes an immutable copy after the size check. Later changes to the caller's list cannot
        // alter the snapshot, and null endpoints throw here.
        endpoints = List.copyOf(endpoints);
    }

    /** {@code true} when the snapshot fits the protocol endpoint limit. */
    public boolean withinLimits() {
        // Always true for a constructed instance, since the constructor already enforces the
        // limit.
        return endpoints.size() <= MAX_ENDPOINTS;
    }

    /**
     * Encodes a complete portal-link snapshot in one payload.
     *
     * @param generation the link snapshot revision
     * @param endpoints the whole endpoint output
     * @return one sync payload carrying the snapshot
     */
    public static List<PortalLinkSyncPayload> slice(int generation, List<PortalEndpoint> endpoints) {
        // Always one payload. More than MAX_ENDPOINTS endpoints throws instead of being split into
        // several payloads.
        return List.of(new PortalLinkSyncPayload(generation, endpoints));
    }

    /**
     * Endpoints are encoded through PortalEndpoint.CODEC with registry access. The decoder rejects
     * a declared count above MAX_ENDPOINTS.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalLinkSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PortalLinkSyncPayload::generation,
                    ByteBufCodecs.fromCodecWithRegistries(PortalEndpoint.CODEC)
                            .apply(ByteBufCodecs.list(MAX_ENDPOINTS)),
                    PortalLinkSyncPayload::endpoints,
                    PortalLinkSyncPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

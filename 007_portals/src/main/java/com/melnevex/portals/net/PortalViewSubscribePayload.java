package com.melnevex.portals.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server: which portals are currently visible.
 *
 * <p>The server decides whether that becomes a subscription and clamps the radius it
 * passes on.
 */
public record PortalViewSubscribePayload(
    int sequence,
    int subscriptionRevision,
    List<Identifier> portals,
    int radiusChunks
) implements CustomPacketPayload {
    /**
     * Also the decode limit on the portal list, so a longer list fails decoding before any handler
     * sees it.
     */
    public static final int MAX_PORTALS = 64;

    /** Largest radius a subscription may ask for; larger requests are rejected. */
    public static final int MAX_RADIUS_CHUNKS = 12;

    public static final CustomPacketPayload.Type<PortalViewSubscribePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "portal_view_subscribe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PortalViewSubscribePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PortalViewSubscribePayload::sequence,
                    ByteBufCodecs.VAR_INT, PortalViewSubscribePayload::subscriptionRevision,
                    Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PORTALS)), PortalViewSubscribePayload::portals,
                    ByteBufCodecs.VAR_INT, PortalViewSubscribePayload::radiusChunks,
                    PortalViewSubscribePayload::new
            );

    /** Uses the request sequence as the subscription revision. */
    public PortalViewSubscribePayload(int sequence, List<Identifier> portals, int radiusChunks) {
        // With this constructor every new sequence also starts a new subscription revision, which
        // clears remote snapshot state.
        this(sequence, sequence, portals, radiusChunks);
    }

    public PortalViewSubscribePayload {
        if (portals == null) {
            throw new IllegalArgumentException("visible portals must not be null");
        }
        // Copied so later changes to the caller's list do not alter the payload; List.copyOf also
        // rejects null elements.
        portals = List.copyOf(portals);
    }

    /** Structural limits, including the radius range. */
    public boolean withinLimits() {
        // Negative sequence or revision and a radius outside 0 to 12 are refused in full, not
        // clamped.
        return sequence >= 0 && subscriptionRevision >= 0
            && portals.size() <= MAX_PORTALS
            && radiusChunks >= 0 && radiusChunks <= MAX_RADIUS_CHUNKS;
    }

    /** The radius that will actually be applied, regardless of what the client asked for. */
    public int clampedRadiusChunks() {
        // Example: a radius of 20 is applied as 12 and -3 as 0; for payloads that pass
        // withinLimits it is unchanged.
        return Math.clamp(radiusChunks, 0, MAX_RADIUS_CHUNKS);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

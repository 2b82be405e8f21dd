/*
 * Server-to-client notice that a crossing was accepted, carrying its sequence, both portal
 * identifiers, the destination dimension key and a readiness revision. STREAM_CODEC writes and
 * reads the five fields in declaration order and builds the record through the canonical
 * constructor, so its null check applies to decoded packets as well as to ones built on the
 * server.
 */
package com.melnevex.portals.net;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Server-to-client: prepare client-side presentation for a crossing that has already
 * been accepted. Carries both portals, the destination and a readiness revision.
 */
public record PortalTravelBeginPayload(
    int sequence,
    Identifier sourcePortal,
    Identifier destinationPortal,
    ResourceKey<Level> destination,
    int readinessRevision
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PortalTravelBeginPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "travel_begin"));

    /**
     * Both sides must use this exact field order; VAR_INT keeps small non-negative sequence and
     * revision values short, while negative ones take five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalTravelBeginPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PortalTravelBeginPayload::sequence,
                    Identifier.STREAM_CODEC, PortalTravelBeginPayload::sourcePortal,
                    Identifier.STREAM_CODEC, PortalTravelBeginPayload::destinationPortal,
                    ResourceKey.streamCodec(Registries.DIMENSION), PortalTravelBeginPayload::destination,
                    ByteBufCodecs.VAR_INT, PortalTravelBeginPayload::readinessRevision,
                    PortalTravelBeginPayload::new
            );

    public PortalTravelBeginPayload {
        // Only the three references are checked; sequence and readinessRevision accept any int.
        if (sourcePortal == null || destinationPortal == null || destination == null) {
            throw new IllegalArgumentException("travel-begin needs both portals and a destination");
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Returning the shared TYPE lets the payload be matched to the codec registered under its
        // id.
        return TYPE;
    }
}

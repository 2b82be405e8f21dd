package com.melnevex.portals.net;

import com.melnevex.portals.dim.DimensionDefinition;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client snapshot of the global dimension catalog.
 *
 * @param generation catalogue revision
 * @param dimensions complete catalogue snapshot
 */
public record DimensionCatalogSyncPayload(int generation, List<DimensionDefinition> dimensions)
        implements CustomPacketPayload {
    /** Largest catalogue one payload carries. */
    public static final int MAX_DIMENSIONS = 4096;
    /** The {@code melnevex_portals:dimension_catalog_sync} packet type. */
    public static final CustomPacketPayload.Type<DimensionCatalogSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "melnevex_portals", "dimension_catalog_sync"));

    /**
     * The size limit is enforced here as well as in the codec. Building an oversized snapshot
     * throws at once instead of failing later when encoded.
     */
    public DimensionCatalogSyncPayload {
        if (generation < 0) {
            throw new IllegalArgumentException("catalog generation must not be negative: " + generation);
        }
        if (dimensions == null) {
            throw new IllegalArgumentException("catalog dimensions must not be null");
        }
        if (dimensions.size() > MAX_DIMENSIONS) {
            throw new IllegalArgumentException("catalog has " + dimensions.size()
                    + " dimensions; protocol limit is " + MAX_DIMENSIONS);
        }
        // Takes an immutable copy so later changes to the caller's list cannot alter the payload.
        // List.copyOf also throws on null elements.
        dimensions = List.copyOf(dimensions);
    }

    /** {@code true} when the snapshot fits the protocol dimension limit. */
    public boolean withinLimits() {
        // Always true for a constructed instance, since the constructor already rejects more than
        // MAX_DIMENSIONS.
        return dimensions.size() <= MAX_DIMENSIONS;
    }

    /**
     * Encodes a complete catalogue snapshot in one payload.
     *
     * @param generation the catalogue revision
     * @param definitions the catalogue snapshot
     * @return one payload carrying the snapshot
     */
    public static List<DimensionCatalogSyncPayload> slice(int generation,
                                                          List<DimensionDefinition> definitions) {
        // Always returns exactly one payload. A catalogue over MAX_DIMENSIONS throws in the
        // constructor instead of being split.
        return List.of(new DimensionCatalogSyncPayload(generation, definitions));
    }

    /**
     * Each definition goes through DimensionDefinition.CODEC with registry access. The list
     * decoder refuses a declared length above MAX_DIMENSIONS before reading any elements.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DimensionCatalogSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, DimensionCatalogSyncPayload::generation,
                    ByteBufCodecs.fromCodecWithRegistries(DimensionDefinition.CODEC)
                            .apply(ByteBufCodecs.list(MAX_DIMENSIONS)),
                    DimensionCatalogSyncPayload::dimensions,
                    DimensionCatalogSyncPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

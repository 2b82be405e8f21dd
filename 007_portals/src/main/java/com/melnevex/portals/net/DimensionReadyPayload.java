package com.melnevex.portals.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server: whether the listed dimensions are ready on the client.
 *
 * @param generation the catalogue generation this answers
 * @param dimensions the ids this ready-edge applies to
 * @param ready      whether the dimensions are ready
 */
public record DimensionReadyPayload(int generation, List<Identifier> dimensions, boolean ready)
        implements CustomPacketPayload {
    /** Largest dimension list one payload carries. */
    public static final int MAX_DIMENSIONS = 256;
    /** The {@code melnevex_portals:dimension_ready} packet type. */
    public static final CustomPacketPayload.Type<DimensionReadyPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "melnevex_portals", "dimension_ready"));

    /**
     * Unlike the catalogue, the constructor does not limit list size or reject an empty list.
     * withinLimits() is the only check for that.
     */
    public DimensionReadyPayload {
        if (generation < 0) {
            throw new IllegalArgumentException("readiness generation must not be negative: " + generation);
        }
        if (dimensions == null) {
            throw new IllegalArgumentException("readiness dimensions must not be null");
        }
        // The immutable copy also rejects null ids, so single(generation, null, ready) throws.
        dimensions = List.copyOf(dimensions);
    }

    /** A ready-edge for one dimension. */
    public static DimensionReadyPayload single(int generation, Identifier dimension, boolean ready) {
        return new DimensionReadyPayload(generation, List.of(dimension), ready);
    }

    /** A ready-edge for several dimensions of one generation. */
    public static DimensionReadyPayload batch(int generation, List<Identifier> dimensions,
                                              boolean ready) {
        return new DimensionReadyPayload(generation, dimensions, ready);
    }

    /** {@code true} when this is a bounded, non-empty dimension set. */
    public boolean withinLimits() {
        // An empty list is invalid because a ready-edge with no dimensions says nothing.
        return !dimensions.isEmpty() && dimensions.size() <= MAX_DIMENSIONS;
    }

    /**
     * The decoder caps the list at MAX_DIMENSIONS, so the wire never yields more than 256 ids.
     * Encoding a larger list fails at send time.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DimensionReadyPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, DimensionReadyPayload::generation,
                    Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_DIMENSIONS)),
                    DimensionReadyPayload::dimensions,
                    ByteBufCodecs.BOOL, DimensionReadyPayload::ready,
                    DimensionReadyPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

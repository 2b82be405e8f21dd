/*
 * Describes every level the server has loaded as one generation-numbered batch that can be sent as
 * a custom payload, with no chunk data. from builds one Descriptor per ServerLevel. The compact
 * constructors check bounds both when a batch is built for sending and when one is decoded.
 * STREAM_CODEC writes the generation and then the length-bounded list of descriptors.
 */
package com.melnevex.portals.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Chunkless metadata of the server's loaded dimensions: key, dimension type,
 * obfuscated biome seed, debug/flat flags and sea level.
 */
public record RemoteDimensionDescriptorPayload(
        int generation, List<Descriptor> dimensions) implements CustomPacketPayload {

    /**
     * Caps the batch at both ends: the constructor and from reject larger lists, and the list
     * codec refuses to decode more entries than this.
     */
    public static final int MAX_DIMENSIONS = 4096;
    public static final Type<RemoteDimensionDescriptorPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "melnevex_portals", "remote_dimension_descriptors"));

    public RemoteDimensionDescriptorPayload {
        if (generation < 0 || dimensions == null || dimensions.size() > MAX_DIMENSIONS) {
            throw new IllegalArgumentException("invalid remote dimension descriptor batch");
        }
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the payload, and it throws NullPointerException on null elements.
        dimensions = List.copyOf(dimensions);
    }

    public record Descriptor(
            ResourceKey<Level> dimension, Holder<DimensionType> dimensionType,
            long biomeSeed, boolean isDebug, boolean isFlat, int seaLevel) {

        /**
         * Field order here is the wire order. The dimension type travels as a registry holder, so
         * the buffer must carry registry access.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Descriptor> STREAM_CODEC = StreamCodec.composite(
                ResourceKey.streamCodec(Registries.DIMENSION), Descriptor::dimension,
                DimensionType.STREAM_CODEC, Descriptor::dimensionType,
                ByteBufCodecs.LONG, Descriptor::biomeSeed,
                ByteBufCodecs.BOOL, Descriptor::isDebug,
                ByteBufCodecs.BOOL, Descriptor::isFlat,
                ByteBufCodecs.VAR_INT, Descriptor::seaLevel,
                Descriptor::new);

        public Descriptor {
            // The codec builds descriptors through this constructor, so a received sea level
            // outside -4096..4096, or a missing key, makes decoding fail instead of producing a
            // descriptor.
            if (dimension == null || dimensionType == null || seaLevel < -4096 || seaLevel > 4096) {
                throw new IllegalArgumentException("invalid remote dimension descriptor");
            }
        }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteDimensionDescriptorPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, RemoteDimensionDescriptorPayload::generation,
                    Descriptor.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_DIMENSIONS)),
                    RemoteDimensionDescriptorPayload::dimensions,
                    RemoteDimensionDescriptorPayload::new);

    public static RemoteDimensionDescriptorPayload from(MinecraftServer server, int generation) {
        List<Descriptor> descriptors = new ArrayList<>();
        // The biome seed is the value BiomeManager derives from the level seed, not the level seed
        // itself.
        for (ServerLevel level : server.getAllLevels()) descriptors.add(new Descriptor(level.dimension(),
                level.dimensionTypeRegistration(), BiomeManager.obfuscateSeed(level.getSeed()),
                level.isDebug(), level.isFlat(), level.getSeaLevel()));
        // Checked here so that a server with too many levels fails with an IllegalStateException
        // that names the count, before the constructor's generic IllegalArgumentException.
        if (descriptors.size() > MAX_DIMENSIONS) throw new IllegalStateException(
                "too many loaded dimensions for remote descriptor protocol: " + descriptors.size());
        return new RemoteDimensionDescriptorPayload(generation, descriptors);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

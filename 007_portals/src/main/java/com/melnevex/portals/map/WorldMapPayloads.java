package com.melnevex.portals.map;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Network payloads for the world map. */
public final class WorldMapPayloads {
    /** Maximum user-visible landmark name accepted on the wire. */
    public static final int MAX_NAME = 32;
    /** Maximum saved landmarks that may be sent for one dimension. */
    public static final int MAX_PLACES = 256;
    /** Maximum places any one contributor may add before the global cap is applied. */
    public static final int MAX_PLACES_EACH = 24;

    /**
     * Upper bound on the packed image byte array accepted by read: 4 MiB.
     */
    static final int MAX_PACKED = 4194304;

    private WorldMapPayloads() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_portals", path);
    }

    /** Client request to open or close the map, with the key of the map it already holds. */
    public record Request(boolean open, long known) implements CustomPacketPayload {
        /** Registered custom-payload identifier. */
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                id("world_map_request"));
        /** Wire codec for this packet. */
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Request::open,
                ByteBufCodecs.VAR_LONG, Request::known,
                Request::new);
        @Override
        public Type<Request> type() { return TYPE; }
    }

    /** Text label placed on the map. */
    public record Label(String name, float x, float y, int continent) {
        static final StreamCodec<ByteBuf, Label> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Label::name,
                ByteBufCodecs.FLOAT, Label::x,
                ByteBufCodecs.FLOAT, Label::y,
                ByteBufCodecs.VAR_INT, Label::continent,
                Label::new);
    }

    /** Packed map image of one dimension with its labels and spawn position. */
    public record Map(Identifier dimension, long key, int width, int height, int blocksX, int blocksZ,
            byte[] packed, List<Label> labels, int spawnX, int spawnZ, boolean bands)
            implements CustomPacketPayload {
        /** Registered custom-payload identifier. */
        public static final CustomPacketPayload.Type<Map> TYPE = new CustomPacketPayload.Type<>(
                id("world_map"));
        /** Wire codec for this packet. */
        public static final StreamCodec<FriendlyByteBuf, Map> STREAM_CODEC =
                StreamCodec.of(Map::write, Map::read);

        /**
         * The field order here must match read exactly; any change has to be made in both.
         */
        private static void write(FriendlyByteBuf buf, Map map) {
            buf.writeIdentifier(map.dimension);
            buf.writeLong(map.key);
            buf.writeVarInt(map.width);
            buf.writeVarInt(map.height);
            buf.writeVarInt(map.blocksX);
            buf.writeVarInt(map.blocksZ);
            // Written with a length prefix; read rejects a length above MAX_PACKED.
            buf.writeByteArray(map.packed);
            buf.writeVarInt(map.labels.size());
            for (Label label : map.labels) {
                Label.STREAM_CODEC.encode(buf, label);
            }
            buf.writeVarInt(map.spawnX);
            buf.writeVarInt(map.spawnZ);
            buf.writeBoolean(map.bands);
        }

        private static Map read(FriendlyByteBuf buf) {
            Identifier dimension = buf.readIdentifier();
            long key = buf.readLong();
            int width = buf.readVarInt();
            int height = buf.readVarInt();
            int blocksX = buf.readVarInt();
            int blocksZ = buf.readVarInt();
            byte[] packed = buf.readByteArray(MAX_PACKED);
            // At most 64 labels are kept. Larger counts are truncated, but the extra labels are
            // still decoded so that spawnX and later fields are read from their own bytes.
            int count = buf.readVarInt();
            List<Label> labels = new ArrayList<>(Math.min(count, 64));
            for (int i = 0; i < count; i++) {
                Label label = Label.STREAM_CODEC.decode(buf);
                if (i < 64) {
                    labels.add(label);
                }
            }
            int spawnX = buf.readVarInt();
            int spawnZ = buf.readVarInt();
            // The bands flag is the last field on the wire, so it is read last, after spawnZ.
            return new Map(dimension, key, width, height, blocksX, blocksZ, packed, labels, spawnX, spawnZ,
                    buf.readBoolean());
        }

        /** Whether the map has any pixels. */
        public boolean available() {
            // Width or height of zero means there is no image, even though the packed bytes are
            // still present.
            return width > 0 && height > 0;
        }

        @Override
        public Type<Map> type() { return TYPE; }
    }

    /** Searchable saved destination. At most {@link WorldMapPayloads#MAX_PLACES} are sent. */
    public record Place(int id, String name, int x, int z, UUID owner, String ownerName) {
        static final StreamCodec<ByteBuf, Place> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Place::id,
                ByteBufCodecs.stringUtf8(MAX_NAME * 4), Place::name,
                ByteBufCodecs.VAR_INT, Place::x, ByteBufCodecs.VAR_INT, Place::z,
                UUIDUtil.STREAM_CODEC, Place::owner,
                ByteBufCodecs.stringUtf8(64), Place::ownerName, Place::new);
    }

    /** One dimension's current landmark collection. */
    public record Places(Identifier dimension, List<Place> places)
            implements CustomPacketPayload {
        /** Registered custom-payload identifier. */
        public static final CustomPacketPayload.Type<Places> TYPE = new CustomPacketPayload.Type<>(
                id("world_map_places"));
        /** Wire codec for this packet. */
        public static final StreamCodec<ByteBuf, Places> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Places::dimension,
                Place.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PLACES)), Places::places,
                Places::new);

        @Override
        public Type<Places> type() { return TYPE; }
    }

    /** Client request to add or remove a saved place. */
    public record Edit(int remove, String name, int x, int z) implements CustomPacketPayload {
        /** Registered custom-payload identifier. */
        public static final CustomPacketPayload.Type<Edit> TYPE = new CustomPacketPayload.Type<>(
                id("world_map_edit"));
        /** Wire codec for this packet. */
        public static final StreamCodec<ByteBuf, Edit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Edit::remove,
                ByteBufCodecs.stringUtf8(MAX_NAME * 4), Edit::name,
                ByteBufCodecs.VAR_INT, Edit::x,
                ByteBufCodecs.VAR_INT, Edit::z,
                Edit::new);

        @Override
        public Type<Edit> type() { return TYPE; }
    }

    /** One live marker position for a dimension. */
    public record Marker(UUID id, String name, int x, int z, float yaw) {
        static final StreamCodec<ByteBuf, Marker> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Marker::id,
                ByteBufCodecs.stringUtf8(64), Marker::name,
                ByteBufCodecs.VAR_INT, Marker::x, ByteBufCodecs.VAR_INT, Marker::z,
                ByteBufCodecs.FLOAT, Marker::yaw, Marker::new);
    }

    /** All visible player positions in one dimension snapshot. */
    public record Players(Identifier dimension, List<Marker> players)
            implements CustomPacketPayload {
        /** Registered custom-payload identifier. */
        public static final CustomPacketPayload.Type<Players> TYPE = new CustomPacketPayload.Type<>(
                id("world_map_players"));
        /** Wire codec for this packet. */
        public static final StreamCodec<ByteBuf, Players> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Players::dimension,
                Marker.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), Players::players, Players::new);

        @Override
        public Type<Players> type() { return TYPE; }
    }
}

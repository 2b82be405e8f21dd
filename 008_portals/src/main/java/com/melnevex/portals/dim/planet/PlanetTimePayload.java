package com.melnevex.portals.dim.planet;

import com.melnevex.core.time.Planet;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Server-to-client: the planet clocks of levels. With {@code replace} it is the whole table (sent
 * at login) and replaces what the client held; without, its entries are merged in.
 */
public record PlanetTimePayload(boolean replace, List<Entry> planets) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PlanetTimePayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "planet_time"));

    /**
     * The wire order is the flag, then the entry list. Decoding reads the fields in the same
     * order, so reordering them changes the format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanetTimePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PlanetTimePayload::replace,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), PlanetTimePayload::planets,
            PlanetTimePayload::new);

    public PlanetTimePayload {
        // This keeps an unmodifiable copy, so later changes to the caller's list never reach the
        // payload. List.copyOf rejects a null list and null entries.
        planets = List.copyOf(planets);
    }

    /** One level's clock, as the {@link Planet} fields. */
    public record Entry(Identifier dimension, int width, int depth, int referenceX, boolean localTime) {

        /**
         * The field order here is the wire order. All three numbers travel as VarInts.
         */
        static final StreamCodec<FriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Entry::dimension,
                ByteBufCodecs.VAR_INT, Entry::width,
                ByteBufCodecs.VAR_INT, Entry::depth,
                ByteBufCodecs.VAR_INT, Entry::referenceX,
                ByteBufCodecs.BOOL, Entry::localTime,
                Entry::new);

        public static Entry of(ResourceKey<Level> dimension, Planet planet) {
            return new Entry(dimension.identifier(), planet.width(), planet.depth(), planet.referenceX(), planet.localTime());
        }

        /** The clock, or null when the sender's numbers do not make a planet. */
        public @Nullable Planet planet() {
            // The Planet constructor rejects numbers it cannot use. One bad entry then yields null
            // instead of failing the whole payload, so callers must skip nulls.
            try {
                return new Planet(width, depth, referenceX, localTime);
            } catch (IllegalArgumentException malformed) {
                return null;
            }
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

package com.melnevex.portals.net;

import com.melnevex.portals.crossing.CrossingResult;
import com.melnevex.portals.portal.Vec3d;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server-to-client: the server's answer to a {@link CrossingRequestPayload}.
 *
 * <p>A result with a {@code position} is authoritative; one without is
 * informational only.
 *
 * @param sequence echoes {@link CrossingRequestPayload#sequence()}
 */
public record CrossingResultPayload(int sequence, CrossingResult.Status status,
        Optional<Identifier> portal,
        Optional<Vec3d> position, Optional<Vec3d> velocity,
        float yaw, float pitch) implements CustomPacketPayload {

    /** The {@code melnevex_portals:crossing_result} packet type. */
    public static final Type<CrossingResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "crossing_result"));

    /**
     * Absence is expressed with Optional.empty(), never null, so isAuthoritative() and the codec
     * can call Optional methods without a null check.
     */
    public CrossingResultPayload {
        if (status == null) {
            throw new IllegalArgumentException("crossing result needs a status");
        }
        if (portal == null || position == null || velocity == null) {
            throw new IllegalArgumentException(
                    "crossing result optionals must not be null; use Optional.empty()");
        }
    }

    /** The wire view of {@code result}. */
    public static CrossingResultPayload of(CrossingResult result) {
        return new CrossingResultPayload(result.sequence(), result.status(),
                result.portal(), result.position(), result.velocity(),
                result.yaw(), result.pitch());
    }

    /** The server's determination, re-expanded to the core record. */
    public CrossingResult result() {
        // Passes the same Optionals back, so of(r).result() carries the same field values as r.
        return new CrossingResult(sequence, status, portal, position, velocity, yaw, pitch);
    }

    /** Whether this result carries a correction the client must apply. */
    public boolean isAuthoritative() {
        // Only the position decides authority. A result with a velocity but no position is still
        // informational.
        return position.isPresent();
    }

    private static final StreamCodec<ByteBuf, Vec3d> VEC3D = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3d::x,
            ByteBufCodecs.DOUBLE, Vec3d::y,
            ByteBufCodecs.DOUBLE, Vec3d::z,
            Vec3d::new);

    /**
     * The status travels as a bare ordinal, so a reorder of
     * {@link CrossingResult.Status} changes its meaning on the wire. An unknown
     * ordinal decodes as {@link CrossingResult.Status#IGNORED}.
     */
    private static final StreamCodec<ByteBuf, CrossingResult.Status> STATUS_CODEC =
            ByteBufCodecs.VAR_INT.map(
                    ordinal -> statusOf(ordinal),
                    CrossingResult.Status::ordinal);

    /**
     * Field order is the wire order. Each Optional is written as a presence flag followed by the
     * value when present.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrossingResultPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CrossingResultPayload::sequence,
                    STATUS_CODEC, CrossingResultPayload::status,
                    ByteBufCodecs.optional(Identifier.STREAM_CODEC), CrossingResultPayload::portal,
                    ByteBufCodecs.optional(VEC3D), CrossingResultPayload::position,
                    ByteBufCodecs.optional(VEC3D), CrossingResultPayload::velocity,
                    ByteBufCodecs.FLOAT, CrossingResultPayload::yaw,
                    ByteBufCodecs.FLOAT, CrossingResultPayload::pitch,
                    CrossingResultPayload::new);

    /**
     * This is the decoder for STATUS_CODEC. Out-of-range ordinals, such as -1 or values.length,
     * map to IGNORED instead of throwing, so an unknown status from a newer enum never fails the
     * decode.
     */
    private static CrossingResult.Status statusOf(int ordinal) {
        CrossingResult.Status[] values = CrossingResult.Status.values();
        return ordinal < 0 || ordinal >= values.length
                ? CrossingResult.Status.IGNORED
                : values[ordinal];
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

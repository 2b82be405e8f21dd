package com.melnevex.portals.net;

import com.melnevex.portals.portal.Vec3d;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-to-server: "I stepped through <em>portal</em> from
 * {@link #fromPosition} to {@link #toPosition}, travelling at
 * {@link #velocity} while looking along ({@link #yaw}, {@link #pitch}).
 * Where am I now?"
 *
 * <p>The server answers with a {@link CrossingResultPayload}.
 *
 * @param sequence   client-local counter matching request to result
 * @param portal     the portal the player stepped through
 * @param fromPosition the player's position when the crossing began
 * @param toPosition   the position the player reached on this side
 * @param velocity   the player's movement
 * @param yaw        the yaw the player carries out of the portal
 * @param pitch      the pitch the player carries out of the portal
 */
public record CrossingRequestPayload(int sequence, Identifier portal,
        Vec3d fromPosition, Vec3d toPosition, Vec3d velocity,
        float yaw, float pitch) implements CustomPacketPayload {

    /** Horizontal world bound, in blocks. */
    public static final double MAX_HORIZONTAL_COORDINATE = 30_000_000.0;
    /** Vertical world bound, in blocks. */
    public static final double MAX_VERTICAL_COORDINATE = 4096.0;
    /** Fastest plausible movement in blocks/tick. */
    public static final double MAX_SPEED_PER_TICK = 100.0;
    /** Largest plausible yaw magnitude. */
    public static final double MAX_YAW_DEGREES = 100_000.0;
    /** Largest plausible pitch magnitude. */
    public static final double MAX_PITCH_DEGREES = 180.0;
    /** The {@code melnevex_portals:crossing_request} packet type. */
    public static final Type<CrossingRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "crossing_request"));

    /**
     * Rejects only nulls, not out-of-range values. A decoded request can therefore exist while
     * withinLimits() is false.
     */
    public CrossingRequestPayload {
        if (portal == null) {
            throw new IllegalArgumentException("crossing request needs a portal id");
        }
        if (fromPosition == null || toPosition == null || velocity == null) {
            throw new IllegalArgumentException("crossing request positions and velocity must not be null");
        }
    }

    /** {@code true} only if every field can be a real crossing. */
    public boolean withinLimits() {
        return problem().isEmpty();
    }

    /** Why the request is malformed, or empty when it can be a real crossing. */
    public java.util.Optional<String> problem() {
        // Checks run in order and the first failure wins. Finiteness is tested before the bounds,
        // because a NaN coordinate fails every comparison and would slip through insideWorld.
        if (sequence < 0) {
            return java.util.Optional.of("negative sequence " + sequence);
        }
        if (!fromPosition.isFinite() || !toPosition.isFinite() || !velocity.isFinite()) {
            return java.util.Optional.of("non-finite position or velocity");
        }
        if (!insideWorld(fromPosition)) {
            return java.util.Optional.of("entry position outside the world: " + fromPosition);
        }
        if (!insideWorld(toPosition)) {
            return java.util.Optional.of("exit position outside the world: " + toPosition);
        }
        // Only the magnitude is limited, not direction. For example (60, 0, 80) has length 100 and
        // passes, while (60, 0, 81) fails.
        if (velocity.length() > MAX_SPEED_PER_TICK) {
            return java.util.Optional.of("implausible speed " + velocity.length());
        }
        // Float.isFinite comes first because Math.abs(NaN) > limit is false, so NaN would
        // otherwise pass.
        if (!Float.isFinite(yaw) || Math.abs(yaw) > MAX_YAW_DEGREES) {
            return java.util.Optional.of("yaw out of range: " + yaw);
        }
        if (!Float.isFinite(pitch) || Math.abs(pitch) > MAX_PITCH_DEGREES) {
            return java.util.Optional.of("pitch out of range: " + pitch);
        }
        return java.util.Optional.empty();
    }

    /**
     * Bounds are inclusive. y is measured from zero in both directions, so -4096 and 4096 are both
     * accepted.
     */
    private static boolean insideWorld(Vec3d position) {
        return Math.abs(position.x()) <= MAX_HORIZONTAL_COORDINATE
                && Math.abs(position.z()) <= MAX_HORIZONTAL_COORDINATE
                && Math.abs(position.y()) <= MAX_VERTICAL_COORDINATE;
    }

    /**
     * Three raw doubles, x then y then z, 24 bytes per vector. The field order must match on both
     * sides.
     */
    private static final StreamCodec<ByteBuf, Vec3d> VEC3D = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3d::x,
            ByteBufCodecs.DOUBLE, Vec3d::y,
            ByteBufCodecs.DOUBLE, Vec3d::z,
            Vec3d::new);

    /**
     * Field order here is the wire order. Reordering a line changes the protocol even when the
     * record is unchanged. The canonical constructor runs on decode, so a null field from the wire
     * throws there, but range limits are checked only by problem().
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrossingRequestPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, CrossingRequestPayload::sequence,
                    Identifier.STREAM_CODEC, CrossingRequestPayload::portal,
                    VEC3D, CrossingRequestPayload::fromPosition,
                    VEC3D, CrossingRequestPayload::toPosition,
                    VEC3D, CrossingRequestPayload::velocity,
                    ByteBufCodecs.FLOAT, CrossingRequestPayload::yaw,
                    ByteBufCodecs.FLOAT, CrossingRequestPayload::pitch,
                    CrossingRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

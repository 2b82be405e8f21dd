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
 * A seamless portal crossing: which portal was crossed and the player's state at the threshold.
 *
 * @param sequence    sequence number of the crossing
 * @param portal      the portal the player crossed
 * @param position    the player's position at the threshold
 * @param eyeHeight   the player's eye height at the threshold
 * @param velocity    the player's velocity at the threshold
 * @param yaw         yaw at the threshold
 * @param pitch       pitch at the threshold
 */
public record SeamlessCrossPayload(
        int sequence,
        Identifier portal,
        Vec3d position,
        float eyeHeight,
        Vec3d velocity,
        float yaw,
        float pitch) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SeamlessCrossPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "seamless_cross"));

    /**
     * Each vector is written as three raw doubles in x, y, z order, 24 bytes per vector.
     */
    private static final StreamCodec<ByteBuf, Vec3d> VEC3D = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3d::x,
            ByteBufCodecs.DOUBLE, Vec3d::y,
            ByteBufCodecs.DOUBLE, Vec3d::z,
            Vec3d::new);

    /**
     * Fields are written and read in exactly this order; reordering any pair breaks decoding
     * against a peer built from the other order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SeamlessCrossPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SeamlessCrossPayload::sequence,
                    Identifier.STREAM_CODEC, SeamlessCrossPayload::portal,
                    VEC3D, SeamlessCrossPayload::position,
                    ByteBufCodecs.FLOAT, SeamlessCrossPayload::eyeHeight,
                    VEC3D, SeamlessCrossPayload::velocity,
                    ByteBufCodecs.FLOAT, SeamlessCrossPayload::yaw,
                    ByteBufCodecs.FLOAT, SeamlessCrossPayload::pitch,
                    SeamlessCrossPayload::new);

    /**
     * Decoding runs through this constructor as well, so a null portal, position or velocity ends
     * in an exception rather than a partially built payload.
     */
    public SeamlessCrossPayload {
        if (portal == null || position == null || velocity == null) {
            throw new IllegalArgumentException(
                    "a seamless crossing needs a portal, a position and a velocity");
        }
    }

    /**
     * Structural sanity checks for a seamless crossing.
     *
     * @return why the payload is malformed, or empty if it is plausible
     */
    public java.util.Optional<String> problem() {
        // NaN and infinities are checked first because every comparison against NaN below would be
        // false and let it pass.
        if (!position.isFinite() || !velocity.isFinite()) {
            return java.util.Optional.of("non-finite position or velocity");
        }
        // Reject positions beyond the horizontal world border or far outside the vertical range.
        if (Math.abs(position.x()) > 3.0e7 || Math.abs(position.z()) > 3.0e7
                || Math.abs(position.y()) > 4096.0) {
            return java.util.Optional.of("position outside the world: " + position);
        }
        // Speed is the Euclidean length of the whole velocity vector, so (60, 0, 90) with length
        // about 108 is rejected even though each component is under 100.
        if (velocity.length() > 100.0) {
            return java.util.Optional.of("implausible speed " + velocity.length());
        }
        // Eye height is a float, so it gets its own finiteness check; a negative height is
        // rejected, and zero is allowed.
        if (!Float.isFinite(eyeHeight) || eyeHeight < 0.0F || eyeHeight > 16.0F) {
            return java.util.Optional.of("eye height out of range: " + eyeHeight);
        }
        // Yaw is left unwrapped, so only a loose bound applies; a value such as 720 is accepted.
        if (!Float.isFinite(yaw) || Math.abs(yaw) > 100_000.0F) {
            return java.util.Optional.of("yaw out of range: " + yaw);
        }
        // Pitch is bounded at 180 in either direction, wider than a player can look, so only
        // grossly malformed values fail here.
        if (!Float.isFinite(pitch) || Math.abs(pitch) > 180.0F) {
            return java.util.Optional.of("pitch out of range: " + pitch);
        }
        return java.util.Optional.empty();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends one dimension's game time and its rain and thunder strengths as a custom payload. Values
 * are validated on construction, so the same limits apply when sending and when decoding.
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

/** Game time and current rain and thunder levels of a remote dimension. */
public record RemoteWorldEnvironmentPayload(
        ResourceKey<Level> dimension, long gameTime,
        float rainLevel, float thunderLevel) implements CustomPacketPayload {

    public static final Type<RemoteWorldEnvironmentPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath(
            "melnevex_portals", "remote_world_environment"));

    /**
     * Game time uses a VarLong, so small non-negative values take few bytes. The two levels are
     * raw 32-bit floats.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWorldEnvironmentPayload> STREAM_CODEC =
            StreamCodec.composite(ResourceKey.streamCodec(Registries.DIMENSION),
                    RemoteWorldEnvironmentPayload::dimension,
                    ByteBufCodecs.VAR_LONG, RemoteWorldEnvironmentPayload::gameTime,
                    ByteBufCodecs.FLOAT, RemoteWorldEnvironmentPayload::rainLevel,
                    ByteBufCodecs.FLOAT, RemoteWorldEnvironmentPayload::thunderLevel,
                    RemoteWorldEnvironmentPayload::new);

    public RemoteWorldEnvironmentPayload {
        // Float.isFinite is needed because NaN compares false against both bounds and would
        // otherwise pass the range checks. Both levels must lie in 0..1 inclusive.
        if (dimension == null || gameTime < 0L || !Float.isFinite(rainLevel)
                || !Float.isFinite(thunderLevel)
                || rainLevel < 0.0F || rainLevel > 1.0F
                || thunderLevel < 0.0F || thunderLevel > 1.0F) {
            throw new IllegalArgumentException("invalid remote world environment");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

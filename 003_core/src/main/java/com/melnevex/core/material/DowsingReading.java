/*
 * Carries one dowsing reading, a yaw and a one-byte strength, as a custom network payload. The
 * stream codec writes the float and then the byte, and rebuilds the record from them in that
 * order. strength() turns a distance into a band from 0 to 4, and found() reads that band back.
 */
package com.melnevex.core.material;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A dowsing reading: which way the target is, and how strong the signal is.
 */
public record DowsingReading(float yaw, byte strength) implements CustomPacketPayload {
    public static final Type<DowsingReading> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("melnevex_core", "dowsing"));
    public static final StreamCodec<ByteBuf, DowsingReading> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.FLOAT,
        DowsingReading::yaw,
        ByteBufCodecs.BYTE,
        DowsingReading::strength,
        DowsingReading::new);

    public static final DowsingReading NONE = new DowsingReading(0F, (byte) 0);

    /**
     * Four bands by distance: 0 = nothing within 48 blocks, 4 = within 8.
     */
    public static byte strength(double distance) {
        if (distance > 48.0)
            return 0;
        // Each bound is inclusive, so 16.0 gives 3 and 16.5 gives 2. A distance of exactly 48.0
        // still gives 1, and a negative distance gives 4.
        return (byte) (distance <= 8.0 ? 4 : distance <= 16.0 ? 3 : distance <= 32.0 ? 2 : 1);
    }

    public boolean found() {
        return strength > 0;
    }

    @Override
    public Type<DowsingReading> type() {
        return TYPE;
    }
}

package com.melnevex.tech.tier;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to client: the tiers whose first light this player has reached (bit n for the tier of
 * ordinal n) and the notices still to toast.
 */
public record TierFirstsPayload(int reached, List<FirstsLedger.Notice> notices) implements CustomPacketPayload {

    public static final Type<TierFirstsPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_tech", "tier_firsts"));

    /** At most ten notices per beat are ever sent; decoding refuses more. */
    public static final StreamCodec<ByteBuf, TierFirstsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TierFirstsPayload::reached,
            ByteBufCodecs.fromCodec(FirstsLedger.NOTICE_CODEC)
                    .apply(ByteBufCodecs.list(10 * FirstsLedger.Beat.values().length)),
            TierFirstsPayload::notices,
            TierFirstsPayload::new);

    public TierFirstsPayload {
        // An immutable copy. List.copyOf throws on a null list or null notices.
        notices = List.copyOf(notices);
    }

    @Override
    public Type<TierFirstsPayload> type() {
        return TYPE;
    }
}

package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The firsts stamped on one item: who made it at which tier, shown in the tooltip.
 * <p>
 * A player's own firsts are not kept here: {@link FirstsLedger} holds them.
 * <p>
 * Oldest listed first. At {@value #MAX} the oldest is dropped.
 */
public record FirstStamps(List<FirstStamps.Stamp> stamps) {
    public static final int MAX = 20;

    /**
     * One item's first at one tier.
     *
     * @param serverFirst true when this was also the first for the whole server at this tier.
     */
    public record Stamp(Tier tier, String maker, boolean serverFirst) {

        static final Codec<Stamp> CODEC = RecordCodecBuilder.create(i -> i.group(
                FirstsLedger.TIER_CODEC.fieldOf("tier").forGetter(Stamp::tier),
                Codec.STRING.fieldOf("maker").forGetter(Stamp::maker),
                Codec.BOOL.optionalFieldOf("server_first", false).forGetter(Stamp::serverFirst)
        ).apply(i, Stamp::new));

        static final StreamCodec<ByteBuf, Stamp> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.map(Tier::clamp, Tier::number), Stamp::tier,
                ByteBufCodecs.STRING_UTF8, Stamp::maker,
                ByteBufCodecs.BOOL, Stamp::serverFirst,
                Stamp::new);

        /** The line the tooltip shows for this first. */
        public MutableComponent line() {
            // The translation gets two arguments, the tier's age and the maker's name, in that
            // order.
            return Component.translatable(
                    serverFirst ? "tier.melnevex_tech.stamp.server" : "tier.melnevex_tech.stamp",
                    tier.age(), maker).withStyle(ChatFormatting.GOLD);
        }
    }

    public static final FirstStamps EMPTY = new FirstStamps(List.of());

    /**
     * Decoding fails on a saved list longer than MAX instead of trimming it.
     */
    public static final Codec<FirstStamps> CODEC = Stamp.CODEC.sizeLimitedListOf(MAX)
            .xmap(FirstStamps::new, FirstStamps::stamps);

    public static final StreamCodec<ByteBuf, FirstStamps> STREAM_CODEC = Stamp.STREAM_CODEC
            .apply(ByteBufCodecs.list(MAX))
            .map(FirstStamps::new, FirstStamps::stamps);

    public FirstStamps {
        // The copy makes the stamp list immutable, so a record read from an item can't be changed
        // in place; any change goes through with().
        stamps = List.copyOf(stamps);
    }

    public boolean isEmpty() {
        return stamps.isEmpty();
    }

    /** These stamps with one more added, the oldest dropped once there are more than {@value #MAX}. */
    public FirstStamps with(Stamp stamp) {
        List<Stamp> out = new ArrayList<>(stamps);
        out.add(stamp);
        while (out.size() > MAX) out.removeFirst();
        return new FirstStamps(out);
    }

    /** Adds one line per stamp to a tooltip. */
    public void tooltip(Consumer<Component> tooltip) {
        for (Stamp stamp : stamps) tooltip.accept(stamp.line());
    }
}

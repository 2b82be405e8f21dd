package com.melnevex.magic.school.witchery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A lock taken from a living thing: whose it is, what kind of entity, and
 * when it was cut.
 */
public record Token(UUID owner, String name, Identifier type, long taken, int generation) {

    /** How long a token stays fresh after being taken. */
    public static final long FRESH_TICKS = 24_000L;

    /**
     * Data saved without a generation still loads.
     */
    public static final Codec<Token> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(Token::owner),
            Codec.STRING.fieldOf("name").forGetter(Token::name),
            Identifier.CODEC.fieldOf("type").forGetter(Token::type),
            Codec.LONG.fieldOf("taken").forGetter(Token::taken),
            // Optional; defaults to 0 when absent.
            Codec.INT.optionalFieldOf("generation", 0).forGetter(Token::generation)
    ).apply(i, Token::new));

    public static final StreamCodec<ByteBuf, Token> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, Token::owner,
            ByteBufCodecs.STRING_UTF8, Token::name,
            Identifier.STREAM_CODEC, Token::type,
            ByteBufCodecs.VAR_LONG, Token::taken,
            ByteBufCodecs.VAR_INT, Token::generation,
            Token::new
    );

    /**
     * A token is fresh from its taking time up to, but not including, FRESH_TICKS later. A taking
     * time later than now is never fresh.
     */
    public boolean fresh(long now) {
        return now >= this.taken && now - this.taken < FRESH_TICKS;
    }

    /**
     * For example, taken at 1000 and now 5000 gives 20000 ticks left.
     */
    public long freshFor(long now) {
        return this.fresh(now) ? FRESH_TICKS - (now - this.taken) : 0L;
    }
}

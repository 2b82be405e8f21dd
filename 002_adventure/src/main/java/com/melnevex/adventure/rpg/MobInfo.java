/*
 * Holds a mob's level and affix bitmask, with a map codec for saved data and a stream codec for
 * network sync. Level 0 with no affixes, as in NONE, means the mob carries no scaling.
 */
package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record MobInfo(int level, int affixes) {
    public static final MobInfo NONE = new MobInfo(0, 0);

    /**
     * Both fields are optional and default to 0, so data with neither field decodes as NONE.
     */
    public static final MapCodec<MobInfo> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("level", 0).forGetter(MobInfo::level),
            Codec.INT.optionalFieldOf("affixes", 0).forGetter(MobInfo::affixes)
    ).apply(i, MobInfo::new));

    /**
     * Both ints are written as VarInts in the order level, then affixes, and are read back in that
     * same order.
     */
    public static final StreamCodec<ByteBuf, MobInfo> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MobInfo::level,
            ByteBufCodecs.VAR_INT, MobInfo::affixes,
            MobInfo::new);

    public boolean scaled() {
        return this.level > 0;
    }

    public boolean elite() {
        return this.affixes != 0;
    }

    /**
     * Counts set bits: one affix makes an elite and two or more a champion, so every champion is
     * also elite.
     */
    public boolean champion() {
        return Integer.bitCount(this.affixes) >= 2;
    }

    public boolean has(final Affix a) {
        return (this.affixes & a.bit()) != 0;
    }
}

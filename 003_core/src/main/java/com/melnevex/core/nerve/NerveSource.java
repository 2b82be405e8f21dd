/*
 * A named source that is moving Nerve right now, carrying its rate, its kind and the Origin it
 * comes from. The factories fix the rate's sign by kind: restores are positive, while drains and
 * passives are negative. STREAM_CODEC writes the five fields in declaration order so the record
 * can travel over the network.
 */
package com.melnevex.core.nerve;

import com.melnevex.core.condition.Origin;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A source that is moving Nerve this moment, by name. */
public record NerveSource(Identifier id, Component label, float perMinute, Kind kind, Origin origin) {

    /**
     * DRAIN and PASSIVE both report drains() as true. On decoding, an ordinal outside the enum's
     * range falls back to index 0, which is RESTORE.
     */
    public enum Kind {
        RESTORE, DRAIN, PASSIVE;
        public static final StreamCodec<ByteBuf, Kind> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(i -> values()[i >= 0 && i < values().length ? i : 0], Enum::ordinal);
        /** Whether this kind lowers Nerve. */
        public boolean drains() {return this != RESTORE;}
    }

    /**
     * The writer and reader both follow this field order (id, label, rate, kind, origin), so any
     * change must keep them matched.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NerveSource>
            STREAM_CODEC = StreamCodec.composite(Identifier.STREAM_CODEC, NerveSource::id, ComponentSerialization.STREAM_CODEC, NerveSource::label, ByteBufCodecs.FLOAT, NerveSource::perMinute, Kind.STREAM_CODEC, NerveSource::kind, Origin.STREAM_CODEC, NerveSource::origin, NerveSource::new);

    /**
     * The rate is stored positive even if it is passed negative, so -3 becomes 3.
     */
    public static NerveSource restore(Identifier id, Component label, float perMinute, Origin origin) {
        return new NerveSource(id, label, Math.abs(perMinute), Kind.RESTORE, origin);
    }

    /** Drains are stored negative, whatever sign the rate is passed with. */
    public static NerveSource drain(Identifier id, Component label, float perMinute, Origin origin) {
        return new NerveSource(id, label, -Math.abs(perMinute), Kind.DRAIN, origin);
    }

    public static NerveSource passive(Identifier id, Component label, float perMinute, Origin origin) {
        return new NerveSource(id, label, -Math.abs(perMinute), Kind.PASSIVE, origin);
    }

    /**
     * Unlike the factories, this keeps the rate exactly as given and does not correct its sign.
     */
    public NerveSource withRate(float perMinute) {
        return new NerveSource(id, label, perMinute, kind, origin);
    }

    /**
     * Origin is not compared, and rates only need to match to one decimal. For example, 0.52 and
     * 0.54 both round to 5 and count as alike, but 0.56 rounds to 6 and does not.
     */
    public boolean looksLike(NerveSource other) {
        return id.equals(other.id) && kind == other.kind && Math.round(perMinute * 10) == Math.round(other.perMinute * 10) && label.equals(other.label);
    }
}

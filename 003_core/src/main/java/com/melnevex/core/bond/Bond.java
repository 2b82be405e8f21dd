package com.melnevex.core.bond;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * One bond to a master.
 *
 * <p>What a bond <em>is</em> lives in the kind's {@link BondKind}. An individual bond
 * carries only who the master is, when it began, and the master's name as last known.
 */
public record Bond(UUID master, Identifier kind, long since, String masterName) {

    /**
     * Missing since and master_name decode as 0 and "", so data stored without them still loads.
     */
    public static final MapCodec<Bond> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("master").forGetter(Bond::master),
            Identifier.CODEC.fieldOf("kind").forGetter(Bond::kind),
            Codec.LONG.optionalFieldOf("since", 0L).forGetter(Bond::since),
            Codec.STRING.optionalFieldOf("master_name", "").forGetter(Bond::masterName)
    ).apply(instance, Bond::new));

    /**
     * The name is capped at 64 characters on the wire; the constructor trims longer names so
     * encoding does not fail.
     */
    public static final StreamCodec<ByteBuf, Bond> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, Bond::master,
            Identifier.STREAM_CODEC, Bond::kind,
            ByteBufCodecs.VAR_LONG, Bond::since,
            ByteBufCodecs.stringUtf8(64), Bond::masterName,
            Bond::new
    );

    /** The absent bond. */
    public static final Bond NONE = new Bond(new UUID(0L, 0L), BondKinds.id("none"), 0L, "");

    /**
     * Runs for every construction path, including both codecs' decoders, so no Bond ever holds a
     * name over 64 characters.
     */
    public Bond {
        // Keep the name within the stream codec's 64-character limit.
        masterName = masterName.length() > 64 ? masterName.substring(0, 64) : masterName;
    }

    /**
     * The definition of this bond's kind, or a default one for kinds nobody has registered.
     */
    public BondKind bondKind() {
        return BondKinds.getOrDefault(kind);
    }

    public boolean none() {
        // Record equality: only a bond equal to NONE in all four fields counts as none.
        return equals(NONE);
    }
}

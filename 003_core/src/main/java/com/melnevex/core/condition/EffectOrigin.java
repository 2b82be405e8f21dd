package com.melnevex.core.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Where one application of a vanilla effect came from: its origin, the amplifier it was given at,
 * and the game time it runs out (-1 for an infinite one).
 */
public record EffectOrigin(Origin origin, int amplifier, long endsAt) {

	/**
	 * Amplifier and ends_at may be absent on disk. They then read back as 0 and -1, which makes
	 * the entry infinite.
	 */
	public static final Codec<EffectOrigin> CODEC = RecordCodecBuilder.create(i -> i.group(
			Origin.CODEC.fieldOf("origin").forGetter(EffectOrigin::origin),
			Codec.INT.optionalFieldOf("amplifier", 0).forGetter(EffectOrigin::amplifier),
			Codec.LONG.optionalFieldOf("ends_at", -1L).forGetter(EffectOrigin::endsAt)
	).apply(i, EffectOrigin::new));

	/**
	 * The field order here is the wire order, so both sides must build it alike.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, EffectOrigin> STREAM_CODEC = StreamCodec.composite(
			Origin.STREAM_CODEC, EffectOrigin::origin,
			ByteBufCodecs.VAR_INT, EffectOrigin::amplifier,
			ByteBufCodecs.VAR_LONG, EffectOrigin::endsAt,
			EffectOrigin::new);

	/** Whether it never runs out. */
	public boolean infinite() {
		return endsAt < 0;
	}

	/** Whether it is still running at {@code now}. */
	public boolean live(long now) {
		// An entry ending at tick 100 is no longer live when now is 100.
		return infinite() || endsAt > now;
	}
}

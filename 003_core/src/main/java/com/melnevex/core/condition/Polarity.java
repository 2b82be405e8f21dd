package com.melnevex.core.condition;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Whether a condition helps or harms its holder.
 */
public enum Polarity implements StringRepresentable {
	/** Harms the holder. */
	BANE("bane"),

	/** Helps the holder. */
	BOON("boon"),

	/** Neither. */
	NEUTRAL("neutral");

	/**
	 * Saved by its lowercase name, such as "bane".
	 */
	public static final Codec<Polarity> CODEC = StringRepresentable.fromEnum(Polarity::values);
	public static final StreamCodec<ByteBuf, Polarity> STREAM_CODEC = ConditionCodecs.enumStream(values());

	private final String name;

	Polarity(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	/** The polarity of a vanilla effect's category: harmful is a bane, beneficial a boon. */
	public static Polarity of(MobEffectCategory category) {
		// The default arm maps NEUTRAL and any other category to NEUTRAL, so no category is left
		// unmatched.
		return switch (category) {
			case HARMFUL -> BANE;
			case BENEFICIAL -> BOON;
			default -> NEUTRAL;
		};
	}
}

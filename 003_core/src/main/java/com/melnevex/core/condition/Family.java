package com.melnevex.core.condition;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * What a condition emulates, as far as any outside system can know.
 */
public enum Family implements StringRepresentable {
	EFFECT("effect"),

	ENVIRONMENT("environment"),

	AILMENT("ailment"),

	DISEASE("disease"),

	CURSE("curse"),

	AFFLICTION("affliction"),

	PACT("pact"),

	TIME("time"),

	DREAM("dream"),

	COOLDOWN("cooldown"),

	WARD("ward"),

	BOND("bond"),

	SYMBIONT("symbiont");

	/**
	 * The lowercase names are the serialized form used by data packs and saves, so they must stay
	 * stable.
	 */
	public static final Codec<Family> CODEC = StringRepresentable.fromEnum(Family::values);
	public static final StreamCodec<ByteBuf, Family> STREAM_CODEC = ConditionCodecs.enumStream(values());

	private final String name;

	Family(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	/** The translation key for this family, for screens that show one. */
	public String langKey() {
		// For example, DISEASE gives "melnevex_core.condition.family.disease".
		return "melnevex_core.condition.family." + name;
	}
}

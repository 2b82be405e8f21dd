package com.melnevex.core.condition;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * Why a condition ended.
 */
public enum EndReason implements StringRepresentable {
	/** Its full duration elapsed. */
	EXPIRED("expired"),

	/** A cure reached it. */
	CURED("cured"),

	/** Taken away without ending on its own. */
	REMOVED("removed"),

	/** A newer condition of the same kind took its place. */
	REPLACED("replaced"),

	/** The holder died while it hung on them. */
	DIED("died"),

	/** Its provider stopped providing it. */
	PROVIDER("provider"),

	/** Something blocked it before it landed. */
	RESISTED("resisted");

	/**
	 * These names are what gets written to saved data, so renaming a constant's string leaves
	 * older entries unreadable.
	 */
	public static final Codec<EndReason> CODEC = StringRepresentable.fromEnum(EndReason::values);
	public static final StreamCodec<ByteBuf, EndReason> STREAM_CODEC = ConditionCodecs.enumStream(values());

	private final String name;

	EndReason(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

	/** The translation key used when a message wants a WORD rather than a sentence ("ended (cured)"). */
	public String langKey() {
		// For example, CURED gives "melnevex_core.condition.ended.cured".
		return "melnevex_core.condition.ended." + name;
	}
}

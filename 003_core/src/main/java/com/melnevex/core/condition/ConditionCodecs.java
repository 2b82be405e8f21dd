package com.melnevex.core.condition;

import java.util.List;
import java.util.Optional;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Codec helpers shared by the condition records.
 */
public final class ConditionCodecs {

	/** An optional text component on the wire. */
	public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_COMPONENT =
			ByteBufCodecs.optional(ComponentSerialization.STREAM_CODEC);

	private ConditionCodecs() {}

	/** The list itself when it holds at most {@code max} entries, else its first {@code max}; always unmodifiable. */
	public static <T> List<T> capped(List<T> list, int max) {
		// A copy in both cases, so later changes to the argument never show through. A null
		// element throws.
		return list.size() <= max ? List.copyOf(list) : List.copyOf(list.subList(0, max));
	}

	/** An enum on the wire as its ordinal; an unknown ordinal reads as the first constant. */
	public static <E extends Enum<E>> StreamCodec<ByteBuf, E> enumStream(E[] values) {
		// Unknown ordinals read as the first constant instead of failing, so values must hold at
		// least one constant.
		return ByteBufCodecs.VAR_INT.map(
				i -> i >= 0 && i < values.length ? values[i] : values[0],
				Enum::ordinal);
	}
}

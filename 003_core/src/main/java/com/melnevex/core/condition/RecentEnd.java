package com.melnevex.core.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A condition a holder lost recently, and why.
 *
 * <p>The actor is kept as a finished {@link Component}, so it survives the entity being gone and reads back
 * as text.
 */
public record RecentEnd(
		Identifier id,
		boolean effect,
		int level,
		Polarity polarity,
		EndReason reason,
		long at,
		Optional<Component> by
) {

	/**
	 * Missing effect, level and polarity fields read as false, 0 and NEUTRAL. The id, reason and
	 * at fields are required, so decoding fails without them.
	 */
	public static final Codec<RecentEnd> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Identifier.CODEC.fieldOf("id").forGetter(RecentEnd::id),
			Codec.BOOL.optionalFieldOf("effect", false).forGetter(RecentEnd::effect),
			Codec.INT.optionalFieldOf("level", 0).forGetter(RecentEnd::level),
			Polarity.CODEC.optionalFieldOf("polarity", Polarity.NEUTRAL).forGetter(RecentEnd::polarity),
			EndReason.CODEC.fieldOf("reason").forGetter(RecentEnd::reason),
			Codec.LONG.fieldOf("at").forGetter(RecentEnd::at),
			ComponentSerialization.CODEC.optionalFieldOf("by").forGetter(RecentEnd::by)
	).apply(instance, RecentEnd::new));

	/**
	 * Fields are written in this order and passed to the constructor in this order, so the two
	 * must stay in step.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, RecentEnd> STREAM_CODEC = StreamCodec.composite(
			Identifier.STREAM_CODEC, RecentEnd::id,
			ByteBufCodecs.BOOL, RecentEnd::effect,
			ByteBufCodecs.VAR_INT, RecentEnd::level,
			Polarity.STREAM_CODEC, RecentEnd::polarity,
			EndReason.STREAM_CODEC, RecentEnd::reason,
			ByteBufCodecs.VAR_LONG, RecentEnd::at,
			ConditionCodecs.OPTIONAL_COMPONENT, RecentEnd::by,
			RecentEnd::new
	);

	/** Whether it ended because it was resisted. */
	public boolean blocked() {
		return reason == EndReason.RESISTED;
	}

	/** Whether both ends are of the same id, and both effects or both not. */
	public boolean sameAilment(RecentEnd other) {
		// Level, polarity, reason and time are ignored; only the id and whether it was an effect
		// count.
		return effect == other.effect && id.equals(other.id);
	}
}

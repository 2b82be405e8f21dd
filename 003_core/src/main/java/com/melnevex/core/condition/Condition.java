package com.melnevex.core.condition;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * One condition on one holder: its kind, how it stands (stage, severity, end) and where it came
 * from. Immutable; the {@code with...} methods return changed copies.
 *
 * @param kind       the id of its {@link ConditionKind}
 * @param polarity   whether it helps or harms
 * @param origin     where it came from
 * @param startedAt  the game time it began, which the stage clock counts from
 * @param endsAt     the game time it ends, or -1 when it does not end by time
 * @param stage      its stage, from 1; 0 while an illness incubates
 * @param severity   how bad it is within its stage, 0 to 1; 0 when unset
 * @param until      words saying how long it lasts, for conditions with no end time
 * @param magnitude  words saying how strong it is
 * @param provider   the provider that reports it, if any
 * @param hidden     whether views leave it out
 * @param cures      this instance's own cure lines, on top of its kind's
 * @param contagious whether it spreads now
 * @param data       the kind's own data
 */
public record Condition(Identifier kind, Polarity polarity, Origin origin, long startedAt, long endsAt,
		int stage, float severity, Optional<Component> until, Optional<Component> magnitude,
		Optional<Identifier> provider, boolean hidden, List<Component> cures, boolean contagious,
		CompoundTag data) {

	public Condition {
		// Copied so the record stays immutable after the caller's list changes. A null cure throws
		// here.
		cures = List.copyOf(cures);
	}

	/**
	 * Absent fields read as polarity BANE, no end (-1), stage 1, severity 0, not hidden, no cures,
	 * not contagious and empty data. Only kind, origin and started_at are required.
	 */
	public static final Codec<Condition> CODEC = RecordCodecBuilder.create(i -> i.group(
			Identifier.CODEC.fieldOf("kind").forGetter(Condition::kind),
			Polarity.CODEC.optionalFieldOf("polarity", Polarity.BANE).forGetter(Condition::polarity),
			Origin.CODEC.fieldOf("origin").forGetter(Condition::origin),
			Codec.LONG.fieldOf("started_at").forGetter(Condition::startedAt),
			Codec.LONG.optionalFieldOf("ends_at", -1L).forGetter(Condition::endsAt),
			Codec.INT.optionalFieldOf("stage", 1).forGetter(Condition::stage),
			Codec.FLOAT.optionalFieldOf("severity", 0f).forGetter(Condition::severity),
			ComponentSerialization.CODEC.optionalFieldOf("until").forGetter(Condition::until),
			ComponentSerialization.CODEC.optionalFieldOf("magnitude").forGetter(Condition::magnitude),
			Identifier.CODEC.optionalFieldOf("provider").forGetter(Condition::provider),
			Codec.BOOL.optionalFieldOf("hidden", false).forGetter(Condition::hidden),
			ComponentSerialization.CODEC.listOf().optionalFieldOf("cures", List.of()).forGetter(Condition::cures),
			Codec.BOOL.optionalFieldOf("contagious", false).forGetter(Condition::contagious),
			CompoundTag.CODEC.optionalFieldOf("data", new CompoundTag()).forGetter(Condition::data)
	).apply(i, Condition::new));

	/**
	 * Encode and decode must list the fields in the same order. Change both together or the stream
	 * misreads.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Condition> STREAM_CODEC = StreamCodec.of(
			(buf, c) -> {
				Identifier.STREAM_CODEC.encode(buf, c.kind());
				Polarity.STREAM_CODEC.encode(buf, c.polarity());
				Origin.STREAM_CODEC.encode(buf, c.origin());
				buf.writeVarLong(c.startedAt());
				// endsAt is a fixed 8-byte long, since -1 as a var long would take ten bytes.
				buf.writeLong(c.endsAt());
				buf.writeVarInt(c.stage());
				buf.writeFloat(c.severity());
				ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, c.until());
				ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, c.magnitude());
				ByteBufCodecs.optional(Identifier.STREAM_CODEC).encode(buf, c.provider());
				buf.writeBoolean(c.hidden());
				// More than 16 cures are refused on the wire in both directions.
				ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(16)).encode(buf, c.cures());
				buf.writeBoolean(c.contagious());
				ByteBufCodecs.COMPOUND_TAG.encode(buf, c.data());
			},
			buf -> new Condition(
					Identifier.STREAM_CODEC.decode(buf),
					Polarity.STREAM_CODEC.decode(buf),
					Origin.STREAM_CODEC.decode(buf),
					buf.readVarLong(),
					buf.readLong(),
					buf.readVarInt(),
					buf.readFloat(),
					ConditionCodecs.OPTIONAL_COMPONENT.decode(buf),
					ConditionCodecs.OPTIONAL_COMPONENT.decode(buf),
					ByteBufCodecs.optional(Identifier.STREAM_CODEC).decode(buf),
					buf.readBoolean(),
					ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list(16)).decode(buf),
					buf.readBoolean(),
					ByteBufCodecs.COMPOUND_TAG.decode(buf)));

	/**
	 * A fresh condition at stage 1, starting {@code now} and lasting {@code ticks}; a negative
	 * {@code ticks} never ends by time.
	 */
	public static Condition of(Identifier kind, Polarity polarity, Origin origin, long now, int ticks) {
		// A negative ticks never ends, and 0 ends at once. For example, now 100 and ticks 40 end
		// at 140.
		return new Condition(kind, polarity, origin, now, ticks < 0 ? -1L : now + ticks, 1, 0f,
				Optional.empty(), Optional.empty(), Optional.empty(), false, List.of(), false, new CompoundTag());
	}

	/** Whether it ends by time. */
	public boolean hasEnd() {
		// Any negative endsAt means no end, not only -1.
		return endsAt >= 0;
	}

	/** Whether its time is up at {@code now}. */
	public boolean expired(long now) {
		// It is expired from endsAt itself on: ending at 140, it is expired at 140.
		return hasEnd() && now >= endsAt;
	}

	/** Ticks left at {@code now}, or -1 when it does not end by time. */
	public long remaining(long now) {
		// Past the end this gives 0, never a negative count.
		return hasEnd() ? Math.max(0, endsAt - now) : -1L;
	}

	/** Its whole length in ticks, or -1 when it does not end by time. */
	public long duration() {
		// For example, a start at 100 and an end at 140 give 40. An end before the start gives 0.
		return hasEnd() ? Math.max(0, endsAt - startedAt) : -1L;
	}

	/** Whether a severity was set. */
	public boolean hasSeverity() {
		// A severity of exactly 0 cannot be told apart from unset.
		return severity > 0f;
	}

	/**
	 * Each with... method copies every other field unchanged. Keep the argument order in step with
	 * the record components.
	 */
	public Condition withStage(int stage) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}

	public Condition withSeverity(float severity) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}

	public Condition withUntil(Component until) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, Optional.of(until), magnitude, provider, hidden, cures, contagious, data);
	}

	public Condition withMagnitude(Component magnitude) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, Optional.of(magnitude), provider, hidden, cures, contagious, data);
	}

	public Condition withProvider(Identifier provider) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, Optional.of(provider), hidden, cures, contagious, data);
	}

	public Condition withStartedAt(long startedAt) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}

	/**
	 * Passing -1 makes the condition endless.
	 */
	public Condition withEndsAt(long endsAt) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}

	public Condition withOrigin(Origin origin) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}

	public Condition withHidden(boolean hidden) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}

	public Condition withContagious(boolean contagious) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}

	public Condition withData(CompoundTag data) {
		return new Condition(kind, polarity, origin, startedAt, endsAt, stage, severity, until, magnitude, provider, hidden, cures, contagious, data);
	}
}

package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.ResistRules;
import com.melnevex.core.resist.Resistances;
import com.melnevex.core.resist.Resisted;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Where condition immunity and condition effects meet.
 *
 * <p>A bane that is the holder's own doing is not checked for resistance. A bane that <b>landed</b> records how it came (the
 * resistance and the value) on {@link Condition#data()}, and everything downstream reads that record.
 */
public final class ConditionResist {

	/** Condition NBT key for the {@link Landed} record. */
	public static final String DATA_KEY = "melnevex_core.resist";

	private ConditionResist() {}

	/**
	 * How one application landed against one bane: the resistance, its value, and the resulting percent.
	 */
	public record Landed(ResistKind resistance, double value, int percent) {

		/** Duration multiplier for this landing. */
		public double factor() {
			return ResistMath.factor(value);
		}

		public ResistMath.Outcome outcome() {
			return percent > 0 ? ResistMath.Outcome.RESISTED
					: percent < 0 ? ResistMath.Outcome.WORSENED
					: ResistMath.Outcome.NONE;
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putString("resistance", resistance.id());
			tag.putDouble("value", value);
			tag.putInt("percent", percent);
			return tag;
		}

		static Optional<Landed> load(CompoundTag tag) {
			// An unknown or missing resistance id drops the whole record, so the condition reads
			// as having no landing.
			ResistKind kind = tag.getString("resistance").map(ResistKind::byId).orElse(null);
			if (kind == null) {
				return Optional.empty();
			}
			double value = tag.getDoubleOr("value", 0D);
			// A record saved without "percent" falls back to the percent worked out from the
			// value.
			return Optional.of(new Landed(kind, value, tag.getIntOr("percent", ResistMath.percent(value))));
		}
	}

	/** The resistance this kind is checked against when it tries to land: its own rule, or the library's rule for its id. */
	public static Optional<ResistRule> rule(Identifier kind) {
		return rule(ConditionKinds.get(kind), kind);
	}

	/** Same, for a caller that already holds the definition, skipping the registry read. */
	public static Optional<ResistRule> rule(Optional<ConditionKind> kind, Identifier id) {
		// The kind's own rule wins; the library rule by id is only used when the kind has none or
		// is not registered.
		return kind.flatMap(ConditionKind::resist).or(() -> ResistRules.forCondition(id));
	}

	/**
	 * True when {@code origin} is the holder's own doing: a self origin, or an origin naming the holder.
	 */
	public static boolean ownDoing(Origin origin, UUID holder) {
		// Either check is enough; an origin with no entity never matches the holder.
		return origin.type() == Origin.Type.SELF || origin.entity().equals(Optional.of(holder));
	}

	/** True when a landing of this condition is checked for immunity at all: a bane with no provider that isn't the holder's own doing. */
	public static boolean checked(Condition condition, UUID holder) {
		return condition.polarity() == Polarity.BANE
				&& condition.provider().isEmpty()
				&& !ownDoing(condition.origin(), holder);
	}

	/** The check itself: {@link ResistMath#outcome} at the stage the condition is being applied <b>to</b>. */
	public static Resisted check(double value, ResistRule rule, Condition condition) {
		// Stage is 1-based and rule strength is 0-based, so stage 1 reads strengthAt(0).
		double strength = rule.strengthAt(condition.stage() - 1);
		return new Resisted(rule.resistance(), value, strength, ResistMath.outcome(value, strength));
	}

	/**
	 * Stamps a landed condition with the record downstream reads, re-timing its end by the resisted duration.
	 */
	public static Condition landed(Condition condition, Resisted result) {
		Condition out = condition;
		if (condition.hasEnd()) {
			// Clamped at 0 so an end before the start never becomes a negative length.
			long length = Math.max(0L, condition.endsAt() - condition.startedAt());
			// The length is narrowed to int for Resisted.ticks; lengths above Integer.MAX_VALUE
			// are capped, not wrapped.
			out = out.withEndsAt(condition.startedAt() + result.ticks((int) Math.min(Integer.MAX_VALUE, length)));
		}
		// Copied so the caller's condition keeps its own data tag unchanged.
		CompoundTag data = condition.data().copy();
		data.put(DATA_KEY, new Landed(result.resistance(), result.value(), result.percent()).save());
		return out.withData(data);
	}

	/** This condition's landing record, when an application said how it came. */
	public static Optional<Landed> of(Condition condition) {
		return condition.data().getCompound(DATA_KEY).flatMap(Landed::load);
	}

	/**
	 * Duration multiplier for how this condition landed: 1.0 for anything without a landing record, the resolved factor otherwise.
	 */
	public static double factor(Condition condition) {
		return of(condition).map(Landed::factor).orElse(1D);
	}

	/**
	 * A stage's length after this condition's factor, at least one tick; non-positive lengths pass through unchanged.
	 */
	public static int stageTicks(int kindTicks, Condition condition) {
		if (kindTicks <= 0) {
			return kindTicks;
		}
		double factor = factor(condition);
		// Skipping the division keeps a factor of exactly 1 from shifting the length by rounding.
		if (factor == 1D) {
			return kindTicks;
		}
		// The stage length divides by the factor; with 200 ticks and a factor of 0.5 it becomes
		// 400. The result is kept between 1 and Integer.MAX_VALUE.
		return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, Math.round(kindTicks / factor)));
	}

	/**
	 * Scales a condition's amount by its factor for a bane; other polarities are left as they are.
	 */
	public static double amount(double amount, Condition condition) {
		return condition.polarity() == Polarity.BANE ? amount * factor(condition) : amount;
	}

	/**
	 * The deepest stage up to {@code target} the holder's resistance doesn't block. {@code target} is returned unchanged when the
	 * condition isn't rising, has no landing record, or has no rule.
	 */
	public static int openStage(Entity holder, Condition condition, int target) {
		// Only a rise on a condition that landed with a record is checked; a fall or a same stage
		// passes through.
		if (target <= condition.stage() || of(condition).isEmpty()) {
			return target;
		}
		Optional<ResistRule> rule = ConditionResist.rule(condition.kind());
		if (rule.isEmpty()) {
			return target;
		}
		// The predicate takes the 1-based stage and checks the 0-based strength level, as check
		// does.
		return openStage(condition.stage(), target, stage -> Resistances.check(holder, rule.get(), stage - 1).blocked());
	}

	/**
	 * Walk from {@code current} toward {@code target}, return the deepest stage the walk can reach before it hits a
	 * blocked stage, or the larger of the two if nothing blocks it.
	 */
	public static int openStage(int current, int target, IntPredicate blocked) {
		// With current 2, target 5 and stage 4 blocked, the walk returns 3; with target at or
		// below current nothing is tested.
		for (int stage = current + 1; stage <= target; stage++) {
			if (blocked.test(stage)) {
				return stage - 1;
			}
		}
		// When nothing blocks, this is target if it is higher, or current when target is lower.
		return Math.max(current, target);
	}

	/**
	 * The line naming the resistance and value a result was blocked by.
	 */
	public static Component blockedBy(Resisted result) {
		return Component.translatable("melnevex_core.condition.blocked_by", name(result.resistance()), whole(result.value()));
	}

	/** The resistance's display name. */
	public static Component name(ResistKind kind) {
		return Component.translatable(kind.langKey());
	}

	/**
	 * One line for where a condition stands against its resistance: the verdict, with the immunity beside it when there is one.
	 */
	public record Line(Component verdict, Optional<Component> immunity, ResistMath.Outcome outcome) {

		public Component text() {
			return immunity.<Component>map(part -> Component.translatable("melnevex_core.condition.resist.line", verdict, part)).orElse(verdict);
		}
	}

	public static Optional<Line> line(Condition condition, UUID holder) {
		if (condition.polarity() != Polarity.BANE) {
			return Optional.empty();
		}
		Optional<ResistRule> rule = rule(condition.kind());
		Optional<Landed> landed = of(condition);
		// Shows a line when there is a rule or a landing record; a landed bane whose rule has
		// since gone still shows its verdict.
		if (rule.isEmpty() && landed.isEmpty()) {
			return Optional.empty();
		}
		Optional<Component> immunity = rule.map(r -> immunity(r, condition.stage() - 1));
		// A landing record decides the verdict; the own-doing and none verdicts only show without
		// one.
		if (landed.isPresent()) {
			return Optional.of(new Line(verdict(landed.get().outcome(), landed.get().percent()), immunity, landed.get().outcome()));
		}
		Component verdict = ownDoing(condition.origin(), holder)
				? Component.translatable("melnevex_core.condition.resist.own")
				: Component.translatable("melnevex_core.condition.resist.none");
		return Optional.of(new Line(verdict, immunity, ResistMath.Outcome.NONE));
	}

	/**
	 * The line for a bane given a fresh check result at {@code amplifier}: empty without a rule, the own-doing verdict when
	 * {@code own}, the immune-now line when blocked, the verdict with its immunity otherwise.
	 */
	public static Optional<Line> line(Optional<ResistRule> rule, Resisted now, int amplifier, boolean own) {
		if (rule.isEmpty()) {
			return Optional.empty();
		}
		Optional<Component> immunity = Optional.of(immunity(rule.get(), amplifier));
		if (own) {
			return Optional.of(new Line(Component.translatable("melnevex_core.condition.resist.own"), immunity, ResistMath.Outcome.NONE));
		}
		// A blocked result shows no immunity beside it, since the immune-now line already names
		// the resistance and value.
		if (now.blocked()) {
			return Optional.of(new Line(Component.translatable("melnevex_core.condition.resist.immune_now",
					name(now.resistance()), whole(now.value())), Optional.empty(), ResistMath.Outcome.IMMUNE));
		}
		return Optional.of(new Line(verdict(now.outcome(), now.percent()), immunity, now.outcome()));
	}

	/** The verdict in words: how the value landed, and by how many percent. */
	public static Component verdict(ResistMath.Outcome outcome, int percent) {
		return switch (outcome) {
			case RESISTED -> Component.translatable("resist.melnevex_core.resisted", percent);
			// Worsened percents are negative, so the sign is flipped to show a positive number.
			case WORSENED -> Component.translatable("resist.melnevex_core.worsened", -percent);
			case IMMUNE -> Component.translatable("melnevex_core.condition.resist.immune");
			case NONE -> Component.translatable("melnevex_core.condition.resist.none");
		};
	}

	/** What value of the rule's resistance grants immunity at stage {@code level}, or that it never does. */
	public static Component immunity(ResistRule rule, int level) {
		if (!rule.blockable()) {
			return Component.translatable("melnevex_core.condition.resist.never", name(rule.resistance()));
		}
		return Component.translatable("melnevex_core.condition.resist.immune_at", name(rule.resistance()), whole(rule.strengthAt(level)));
	}

	/** 75 stays "75" and 12.5 stays "12.5". */
	public static String whole(double v) {
		// Values within 0.05 of a whole number print without a decimal, so 74.97 prints "75" and
		// 12.5 prints "12.5".
		return Math.abs(v - Math.rint(v)) < 0.05D
				? Long.toString(Math.round(v))
				: String.format(Locale.ROOT, "%.1f", v);
	}
}

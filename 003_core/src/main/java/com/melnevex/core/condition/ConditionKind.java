package com.melnevex.core.condition;

import com.melnevex.core.resist.ResistRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A condition type: the holder-independent definition. Per-holder data (stage, end time, origin) lives on
 * {@link Condition} instead.
 *
 * <p>Built via {@link Builder}.
 */
public final class ConditionKind {

	/** How a condition interacts with another application of the same kind. */
	public enum Stacking {
		REPLACE,
		/** The default. */
		REFRESH,
		EXTEND,
		KEEP_STRONGEST,
		ADD_STAGE
	}

	/**
	 * The amount of an attribute modifier at the holder's current stage and the fraction toward the next.
	 */
	@FunctionalInterface
	public interface StageAmount {
		double at(int stage, float partialStage);
	}

	/** An attribute modifier owned by a condition. */
	public record Modifier(
			Holder<Attribute> attribute,
			String suffix,
			AttributeModifier.Operation operation,
			StageAmount amount
	) {}

	/** Handler that runs each {@code tickEvery} ticks for a condition. Server side. */
	@FunctionalInterface
	public interface Ticker {
		void tick(ServerLevel level, LivingEntity holder, Condition active);
	}

	/** Handler that runs once when a condition ends. */
	@FunctionalInterface
	public interface EndHook {
		void ended(LivingEntity holder, Condition ended, EndReason reason);
	}

	private final Polarity polarity;
	private final Family family;
	private final int stages;
	private final Stacking stacking;
	private final boolean keepOnDeath;
	private final boolean contagious;
	private final boolean hurts;
	private final int accent;
	private final Optional<Identifier> sprite;
	private final Optional<Identifier> item;
	private final Optional<Identifier> school;
	private final List<Component> cures;
	private final int stageTicks;
	private final int tickEvery;
	private final List<Modifier> modifiers;
	private final Ticker ticker;
	private final EndHook onEnd;
	private final Optional<ResistRule> resist;

	private ConditionKind(Builder builder) {
		this.polarity = builder.polarity;
		this.family = builder.family;
		this.stages = builder.stages;
		this.stacking = builder.stacking;
		this.keepOnDeath = builder.keepOnDeath;
		this.contagious = builder.contagious;
		this.hurts = builder.hurts;
		this.accent = builder.accent;
		// The optional fields are stored as Optional so getters never hand out null; ticker and
		// onEnd are wrapped on each read instead.
		this.sprite = Optional.ofNullable(builder.sprite);
		this.item = Optional.ofNullable(builder.item);
		this.school = Optional.ofNullable(builder.school);
		// Copied so later cure() or modifier() calls on the same builder cannot change a built
		// kind.
		this.cures = List.copyOf(builder.cures);
		this.stageTicks = builder.stageTicks;
		this.tickEvery = builder.tickEvery;
		this.modifiers = List.copyOf(builder.modifiers);
		this.ticker = builder.ticker;
		this.onEnd = builder.onEnd;
		this.resist = Optional.ofNullable(builder.resist);
	}

	public static Builder builder(Polarity polarity, Family family) {
		return new Builder(polarity, family);
	}

	public Polarity polarity() {
		return polarity;
	}

	public Family family() {
		return family;
	}

	public int stages() {
		return stages;
	}

	public Stacking stacking() {
		return stacking;
	}

	public boolean keepOnDeath() {
		return keepOnDeath;
	}

	public boolean contagious() {
		return contagious;
	}

	public boolean hurts() {
		return hurts;
	}

	/** Accent colour, as ARGB. */
	public int accent() {
		return accent;
	}

	public Optional<Identifier> sprite() {
		return sprite;
	}

	public Optional<Identifier> item() {
		return item;
	}

	/** School id this condition belongs to, or empty. */
	public Optional<Identifier> school() {
		return school;
	}

	public List<Component> cures() {
		return cures;
	}

	/** Ticks a stage lasts before the condition steps up one stage; {@code 0} when unset. */
	public int stageTicks() {
		return stageTicks;
	}

	/** How often {@link #ticker} runs, in ticks; {@code 0} when no ticker is set. */
	public int tickEvery() {
		return tickEvery;
	}

	public List<Modifier> modifiers() {
		return modifiers;
	}

	public Optional<Ticker> ticker() {
		return Optional.ofNullable(ticker);
	}

	public Optional<EndHook> onEnd() {
		return Optional.ofNullable(onEnd);
	}

	/** The kind's own resistance rule, if it has one. */
	public Optional<ResistRule> resist() {
		return resist;
	}

	/** Language key for the condition's name, derived from the id. */
	public static String nameKey(Identifier kind) {
		// For example, an id "ns:path" gives "condition.ns.path", and descKey then gives
		// "condition.ns.path.desc".
		return kind.toLanguageKey("condition");
	}

	/** Language key for the condition's description. */
	public static String descKey(Identifier kind) {
		return nameKey(kind) + ".desc";
	}

	/** Language key for what the condition does. */
	public static String doesKey(Identifier kind) {
		return nameKey(kind) + ".does";
	}

	/** Language key for one stage's own name. */
	public static String stageKey(Identifier kind, int stage) {
		// Stages are numbered as passed in; with kind "ns:path" and stage 2 this is
		// "condition.ns.path.stage.2".
		return nameKey(kind) + ".stage." + stage;
	}

	/** Language key for what one stage does. */
	public static String stageDoesKey(Identifier kind, int stage) {
		return stageKey(kind, stage) + ".does";
	}

	/** Fluent builder: defaults + chained setters + {@link #build()}. */
	public static final class Builder {

		private final Polarity polarity;
		private final Family family;
		/**
		 * At least one stage always; stages(int) clamps anything below 1 back to 1.
		 */
		private int stages = 1;
		/**
		 * REFRESH is the default stacking when stacking(...) is never called.
		 */
		private Stacking stacking = Stacking.REFRESH;
		private boolean keepOnDeath;
		private boolean contagious;
		private boolean hurts;
		private int accent;
		private Identifier sprite;
		private Identifier item;
		private Identifier school;
		private final List<Component> cures = new ArrayList<>();
		private int stageTicks;
		private int tickEvery;
		private final List<Modifier> modifiers = new ArrayList<>();
		private Ticker ticker;
		private EndHook onEnd;
		private ResistRule resist;

		private Builder(Polarity polarity, Family family) {
			this.polarity = polarity;
			this.family = family;
			// The accent starts from the polarity and accent(int) can override it; every polarity
			// has a case, so a new Polarity constant fails to compile here.
			this.accent = switch (polarity) {
				case BOON -> 0xFF9BE34A;
				case BANE -> 0xFFFF4D4D;
				case NEUTRAL -> 0xFFB4C2CE;
			};
		}

		public Builder stages(int stages) {
			// Zero or negative counts become 1, so stages() is never below 1.
			this.stages = Math.max(1, stages);
			return this;
		}

		public Builder stacking(Stacking stacking) {
			this.stacking = stacking;
			return this;
		}

		public Builder keepOnDeath() {
			this.keepOnDeath = true;
			return this;
		}

		public Builder contagious() {
			this.contagious = true;
			return this;
		}

		public Builder hurts() {
			this.hurts = true;
			return this;
		}

		public Builder accent(int argb) {
			this.accent = argb;
			return this;
		}

		public Builder sprite(Identifier sprite) {
			this.sprite = sprite;
			return this;
		}

		public Builder item(Identifier item) {
			this.item = item;
			return this;
		}

		public Builder school(Identifier school) {
			this.school = school;
			return this;
		}

		public Builder cure(Component line) {
			this.cures.add(line);
			return this;
		}

		public Builder stageEvery(int ticks) {
			// Negative values clamp to 0, which stageTicks() reports as unset.
			this.stageTicks = Math.max(0, ticks);
			return this;
		}

		/**
		 * Modifiers keep the order they were added in.
		 */
		public Builder modifier(Holder<Attribute> attribute, String suffix, AttributeModifier.Operation operation, StageAmount amount) {
			this.modifiers.add(new Modifier(attribute, suffix, operation, amount));
			return this;
		}

		public Builder ticker(int every, Ticker ticker) {
			// Clamped to at least 1 so a set ticker always has a positive period; tickEvery stays
			// 0 only when ticker() is never called.
			this.tickEvery = Math.max(1, every);
			this.ticker = ticker;
			return this;
		}

		public Builder onEnd(EndHook hook) {
			this.onEnd = hook;
			return this;
		}

		/** Gives the condition its resistance rule directly. */
		public Builder resist(ResistRule rule) {
			this.resist = rule;
			return this;
		}

		public ConditionKind build() {
			return new ConditionKind(this);
		}
	}
}

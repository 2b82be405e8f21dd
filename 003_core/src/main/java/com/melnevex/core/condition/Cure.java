package com.melnevex.core.condition;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * A cure — usually an item — described as data. "Honey bottles cure daze" is not in the source of anything;
 * it is a {@link Cure} naming honey bottles, working at any stage of daze, ending the condition, usable
 * while drinking them.
 *
 * <p>A cure reaches by KIND, by FAMILY, or by SCHOOL. Reaching by school means a pack defines "cold magic of
 * any kind" once and every frost spell inherits its cures.
 */
public final class Cure {

	/** What a cure does to a condition it reaches. */
	public enum Action {

		/** Removes the condition outright. */
		ENDS,

		/**
		 * Steps the condition DOWN a stage. A condition already at stage 1 cannot be eased, so it is ended
		 * instead.
		 */
		EASES
	}

	/**
	 * The cure's identity. Registering another cure with an equal id replaces this one, so ids
	 * must be unique across every source of cures.
	 */
	private final Identifier id;
	/** The item, when the cure is one named item. Null when the cure is a tag. */
	private final @Nullable Identifier item;

	/** The tag, when the cure is any item of a kind. Null when the cure is one named item. */
	private final @Nullable TagKey<Item> tag;

	/**
	 * Immutable once built. The builder refuses to finish when all three reach-sets are empty, so
	 * at least one of them always has an entry.
	 */
	private final Set<Identifier> kinds;
	private final Set<Identifier> schools;
	private final Set<Family> families;
	/** Highest stage this cure still works at. Unlimited unless a cure says otherwise. */
	private final int upToStage;
	/** Lowest stage this cure bites at. Stage 1 unless a cure waits. */
	private final int fromStage;
	private final Action action;
	/** Whether it works when the item is used up, not only when applied explicitly. */
	private final boolean onUse;
	/** Whether it reaches conditions that benefit the holder. Off by default — see {@link Builder#boonsToo()}. */
	private final boolean boons;

	/**
	 * Set.copyOf makes each set immutable but does not keep the builder's insertion order, so
	 * toString may list entries in any order.
	 */
	private Cure(Builder builder) {
		id = builder.id;
		item = builder.item;
		tag = builder.tag;
		kinds = Set.copyOf(builder.kinds);
		schools = Set.copyOf(builder.schools);
		families = Set.copyOf(builder.families);
		upToStage = builder.upToStage;
		fromStage = builder.fromStage;
		action = builder.action;
		onUse = builder.onUse;
		boons = builder.boons;
	}

	/**
	 * The cure that is a single named item.
	 *
	 * @param id   the cure's own id — {@code melnevex_core:cure/honey_bottle} is a good shape
	 * @param item the item that makes the cure
	 */
	public static Builder item(Identifier id, Identifier item) {
		// Exactly one of item and tag is non-null. The two factories are the only way to reach the
		// builder, and each passes null for the other.
		return new Builder(id, item, null);
	}

	/**
	 * The cure that is any item of a kind: tag another mod's item and it is a cure without the curing mod
	 * knowing the item exists.
	 */
	public static Builder tag(Identifier id, TagKey<Item> tag) {
		return new Builder(id, null, tag);
	}

	public Identifier id() {
		return id;
	}

	/** The item this cure names, or empty when it names a kind of item ({@link #tag()}). */
	public Optional<Identifier> item() {
		return Optional.ofNullable(item);
	}

	/** The tag this cure names, or empty when it names one item ({@link #item()}). */
	public Optional<TagKey<Item>> tag() {
		return Optional.ofNullable(tag);
	}

	public Set<Identifier> kinds() {
		return kinds;
	}

	public Set<Family> families() {
		return families;
	}

	public Set<Identifier> schools() {
		return schools;
	}

	public int upToStage() {
		return upToStage;
	}

	/** The lowest stage this cure bites at. Stage 1 by default. */
	public int fromStage() {
		return fromStage;
	}

	public Action action() {
		return action;
	}

	/** Whether it works when the item is used up, not only when applied explicitly. */
	public boolean onUse() {
		return onUse;
	}

	/** Whether this cure reaches a condition at this stage of this polarity. A boon is only reached by a cure
	 * built with {@link Builder#boonsToo()}. */
	public boolean reaches(Identifier kind, @Nullable Family family, Optional<Identifier> school, Polarity polarity, int stage) {
		if (polarity == Polarity.BOON && !boons) {
			return false;
		}

		// Both bounds are inclusive. For example, fromStage 2 with upToStage 4 reaches stages 2, 3
		// and 4 only. With the defaults (1 and Integer.MAX_VALUE), every stage of 1 or more
		// passes.
		if (stage > upToStage || (fromStage > 1 && stage < fromStage)) {
			return false;
		}

		// Any one of the three routes is enough; the routes are not combined or weighed against
		// each other.
		return kinds.contains(kind)
				|| (family != null && families.contains(family))
				|| (school.isPresent() && schools.contains(school.get()));
	}

	/** Whether this cure reaches a condition, looking up its family and school through its kind. */
	public boolean reaches(Condition condition) {
		// A kind with no registered ConditionKind gets a null family and no school, so only a cure
		// naming that kind directly can reach it.
		Optional<ConditionKind> kind = ConditionKinds.get(condition.kind());

		return reaches(
				condition.kind(),
				kind.map(ConditionKind::family).orElse(null),
				kind.flatMap(ConditionKind::school),
				condition.polarity(),
				condition.stage());
	}

	/** Whether this cure is this stack. By tag for a tag cure, by id for a named item. */
	public boolean remedy(ItemStack stack) {
		// An empty stack never counts as a cure, even when it carries an item id that would match.
		if (stack.isEmpty()) {
			return false;
		}

		if (tag != null) {
			return stack.is(tag);
		}

		// Only named-item cures get here, since a tag cure returns above. The stack's registry key
		// is compared with the named id.
		return BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(item);
	}

	/**
	 * What the cure is called, for the tooltip and the messages. A named item's own name; a tag's
	 * translated label.
	 */
	public Component remedyName() {
		if (tag != null) {
			return Component.translatable(Tags.getTagTranslationKey(tag));
		}

		// Shows the item's default name, so a renamed stack in hand does not change what the cure
		// is called here.
		return BuiltInRegistries.ITEM.getValue(item).getDefaultInstance().getHoverName();
	}

	@Override
	public String toString() {
		// A tag is shown with a leading "#" so it is not mistaken for an item id.
		String what = tag != null ? "#" + tag.location() : String.valueOf(item);

		return "Cure[" + id + " " + what + " " + action
				+ " kinds " + kinds
				+ " families " + families
				+ " schools " + schools
				+ (fromStage > 1 ? " from stage " + fromStage : "")
				+ (upToStage == Integer.MAX_VALUE ? "" : " to stage " + upToStage)
				+ "]";
	}

	/** Builds a {@link Cure}. */
	public static final class Builder {

		private final Identifier id;
		private final @Nullable Identifier item;
		private final @Nullable TagKey<Item> tag;
		private final Set<Identifier> kinds = new LinkedHashSet<>();
		private final Set<Identifier> schools = new LinkedHashSet<>();
		private final Set<Family> families = new LinkedHashSet<>();
		/**
		 * MAX_VALUE is the "no upper limit" marker; toString leaves out the bound when it sees
		 * this value.
		 */
		private int upToStage = Integer.MAX_VALUE;
		private int fromStage = 1;
		private Action action = Action.ENDS;
		private boolean onUse = true;
		private boolean boons;

		private Builder(Identifier id, @Nullable Identifier item, @Nullable TagKey<Item> tag) {
			this.id = id;
			this.item = item;
			this.tag = tag;
		}

		public Builder kind(Identifier kind) {
			kinds.add(kind);

			return this;
		}

		public Builder family(Family family) {
			families.add(family);

			return this;
		}

		public Builder school(Identifier school) {
			schools.add(school);

			return this;
		}

		/** Only cures while the condition is at or below this stage. */
		public Builder upToStage(int stage) {
			// Stages below 1 are clamped to 1, so upToStage(0) makes a cure that works only at
			// stage 1.
			upToStage = Math.max(1, stage);

			return this;
		}

		/** Only cures while the condition is at or above this stage. */
		public Builder fromStage(int stage) {
			// The same clamp applies here, so fromStage(0) behaves like the default of 1.
			fromStage = Math.max(1, stage);

			return this;
		}

		/** Steps the condition down a stage instead of ending it. */
		public Builder eases() {
			action = Action.EASES;

			return this;
		}

		/** Only cures when applied explicitly, not when the item is used up. */
		public Builder manual() {
			onUse = false;

			return this;
		}

		/**
		 * Lets this cure reach a condition that benefits the holder. Almost never what you want.
		 */
		public Builder boonsToo() {
			boons = true;

			return this;
		}

		public Cure build() {
			// A cure that reaches no kind, family or school could never apply, so building one
			// fails at once.
			if (kinds.isEmpty() && families.isEmpty() && schools.isEmpty()) {
				throw new IllegalStateException("Cure " + id + " reaches nothing");
			}

			return new Cure(this);
		}
	}
}

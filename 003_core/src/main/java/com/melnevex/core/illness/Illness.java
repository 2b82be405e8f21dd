package com.melnevex.core.illness;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * One illness — a condition that incubates unseen before it shows, runs through stages, and can be
 * caught by the routes it names.
 *
 * <p><b>Time.</b> Every duration is in game ticks.
 *
 * <p>Immutable; built through {@link Builder}.
 */
public record Illness(
		Identifier kind,
		/** How severe it is; 2 or less counts as mild. */
		int depth,
		/** How it can be caught. */
		Set<Route> routes,
		/** How long after an exposure a body sleeps before anything shows. */
		int incubationMin,
		int incubationMax,
		/** How long the active phase lasts. */
		int runTicks,
		/** Stages the active phase moves through. */
		int stages,
		/** Ticks per stage; {@code 0} for a condition that does not step. */
		int stageTicks,
		/** How long a body is immune after it has had this. */
		int immunityTicks,
		/** How far it reaches, in blocks. Only meaningful for an airborne strain. */
		double reach,
		/** Chance of passing it on at zero distance. */
		double chance,
		/** Conditions that keep it from taking hold. */
		List<Identifier> blockers,
		/** Entity types that are not taken, as a tag. */
		Optional<TagKey<EntityType<?>>> immuneTag,
		/** Whether players are never taken. */
		boolean mobsOnly) {

	/**
	 * The compact constructor is the only gate every Illness passes, so its clamps hold however
	 * one is built: incubationMax never below incubationMin, at least 20 run ticks and 1 stage.
	 */
	public Illness {
		// Copies make the record immutable even though the Builder keeps mutating its own set and
		// list; Set.copyOf and List.copyOf also reject null elements.
		routes = Set.copyOf(routes);
		blockers = List.copyOf(blockers);
		incubationMin = Math.max(0, incubationMin);
		// Runs after incubationMin is clamped, so a pair like (-5, -10) becomes (0, 0), not (0,
		// -10).
		incubationMax = Math.max(incubationMin, incubationMax);
		// runTicks is raised to 20 here but stageTicks is not recomputed, so runs(10, 2) keeps
		// stageTicks 5 against a 20-tick run.
		runTicks = Math.max(20, runTicks);
		stages = Math.max(1, stages);
		stageTicks = Math.max(0, stageTicks);
		immunityTicks = Math.max(0, immunityTicks);
	}

	public static Builder of(Identifier kind) {
		return new Builder(kind);
	}

	/** True when it travels through the air with a reach and a chance to do so. */
	public boolean spreads() {
		// An AIR route alone is not enough; a zero reach or chance makes the strain catchable by
		// air yet never passed on by sampling.
		return routes.contains(Route.AIR) && chance > 0.0D && reach > 0.0D;
	}

	public boolean caught(Route route) {
		return routes.contains(route);
	}

	public boolean mild() {
		return depth <= 2;
	}

	/** Can this strain take hold in {@code host} at all, before any chance is rolled. */
	public boolean takesIn(LivingEntity host) {
		// Checked before the tag so a player is refused even when the tag would let its type
		// through.
		if (mobsOnly && host instanceof Player) {
			return false;
		}
		// With no tag, every non-player host can be taken.
		return immuneTag.isEmpty() || !host.is(immuneTag.get());
	}

	public static final class Builder {

		private final Identifier kind;
		private int depth;
		/**
		 * EnumSet drops duplicate routes, so calling route() or air() twice adds nothing.
		 */
		private final Set<Route> routes = EnumSet.noneOf(Route.class);
		private int incubationMin = 400;
		private int incubationMax = 1200;
		private int runTicks = 3600;
		private int stages = 1;
		/**
		 * Defaults to 0, so a built illness does not step through stages unless runs() is called.
		 */
		private int stageTicks;
		private int immunityTicks = 24000;
		private double reach;
		private double chance;
		private final List<Identifier> blockers = new ArrayList<>();
		@Nullable
		private TagKey<EntityType<?>> immuneTag;
		private boolean mobsOnly;

		private Builder(Identifier kind) {
			this.kind = kind;
		}

		public Builder depth(int depth) {
			// Negative depth is raised to 0, which still counts as mild.
			this.depth = Math.max(0, depth);
			return this;
		}

		public Builder route(Route... routes) {
			this.routes.addAll(java.util.List.of(routes));
			return this;
		}

		/** Minimum and maximum incubation, in ticks. */
		public Builder incubation(int min, int max) {
			this.incubationMin = min;
			this.incubationMax = max;
			return this;
		}

		/** Steps it through {@code stages} over {@code runTicks}. */
		public Builder runs(int runTicks, int stages) {
			this.runTicks = runTicks;
			this.stages = Math.max(1, stages);
			// Integer division; runs(3600, 7) gives 514 ticks per stage, leaving 2 ticks over at
			// the end.
			this.stageTicks = runTicks / Math.max(1, stages);
			return this;
		}

		/** Stops it stepping through its stages on a timer. */
		public Builder triggered() {
			// Calling runs() after this sets stepping again, so the order of the two calls
			// matters.
			this.stageTicks = 0;
			return this;
		}

		public Builder immunity(int ticks) {
			this.immunityTicks = ticks;
			return this;
		}

		/** Makes it airborne, reaching {@code reach} blocks with {@code chance} at zero distance. */
		public Builder air(double reach, double chance) {
			this.routes.add(Route.AIR);
			this.reach = reach;
			this.chance = chance;
			return this;
		}

		public Builder blockedBy(Identifier condition) {
			this.blockers.add(condition);
			return this;
		}

		public Builder immuneTypes(TagKey<EntityType<?>> tag) {
			this.immuneTag = tag;
			return this;
		}

		public Builder mobsOnly() {
			this.mobsOnly = true;
			return this;
		}

		public Illness build() {
			// A null tag becomes an empty Optional, which takesIn reads as no immune types.
			return new Illness(kind, depth, routes, incubationMin, incubationMax, runTicks,
					stages, stageTicks, immunityTicks, reach, chance, blockers,
					Optional.ofNullable(immuneTag), mobsOnly);
		}
	}
}

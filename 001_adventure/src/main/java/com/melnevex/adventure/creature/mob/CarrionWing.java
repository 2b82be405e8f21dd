/*
 * Light flying summon. Its CircleGoal, at priority 4, flies it around its caster whenever raiser()
 * finds one: the wing has no target, has a follow order, and its caster is in the same level
 * within twelve blocks. start takes the angle from the wing's current bearing to the caster. Each
 * tick the angle advances and the move control is aimed at a point on the circle.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Light flying summon. While following its caster and without a target it circles
 * above the caster's head.
 */
public class CarrionWing extends SummonedCreature {

	/** Blocks from the focus to the circling wing. */
	public static final double CIRCLE_RADIUS = 3.5;
	/** Blocks above the focus's eyes. */
	public static final double CIRCLE_HEIGHT = 2.0;

	public CarrionWing(EntityType<? extends CarrionWing> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return summonedAttributes(8.0, 0.25, 2.0)
				.add(Attributes.FLYING_SPEED, 0.6);
	}

	@Override
	public SummonedCreature.Origin origin() {
		return SummonedCreature.Origin.RAISED;
	}

	@Override
	protected void addGoals() {
		goalSelector.addGoal(4, new CircleGoal());
	}

	/**
	 * Circles the caster within twelve blocks while the wing follows and has no target.
	 */
	private final class CircleGoal extends Goal {
		private double angle;

		CircleGoal() {
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			Entity raiser = raiser();
			// 144 is twelve squared, which matches distanceToSqr.
			return raiser != null && distanceToSqr(raiser) < 144.0;
		}

		@Override
		public boolean canContinueToUse() {
			return canUse();
		}

		@Override
		public void start() {
			Entity raiser = raiser();
			if (raiser != null) {
				// Starting from the current bearing keeps the wing from cutting across to a fixed
				// point on the circle.
				angle = Math.atan2(getZ() - raiser.getZ(), getX() - raiser.getX());
			}
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true;
		}

		@Override
		public void tick() {
			Entity raiser = raiser();
			if (raiser == null) {
				return;
			}
			// At 0.08 radians per tick, one lap takes about 79 ticks (2π / 0.08 ≈ 78.5).
			angle += 0.08;
			double x = raiser.getX() + CIRCLE_RADIUS * Math.cos(angle);
			double z = raiser.getZ() + CIRCLE_RADIUS * Math.sin(angle);
			// The target height follows the caster's eyes, so the circle rises and falls with the
			// caster.
			getMoveControl().setWantedPosition(x, raiser.getEyeY() + CIRCLE_HEIGHT, z, 1.0);
		}

		private @Nullable Entity raiser() {
			if (getTarget() != null || Summons.order(CarrionWing.this).kind() != Summon.Order.Kind.FOLLOW) {
				return null;
			}
			Entity caster = caster();
			// A caster in another level counts as no caster, which also stops the goal through
			// canContinueToUse.
			return caster != null && caster.level() == level() ? caster : null;
		}
	}
}

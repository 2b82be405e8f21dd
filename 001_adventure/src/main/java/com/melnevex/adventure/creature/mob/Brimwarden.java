package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Slow, heavily armoured summon from the fold. When ordered to stay it walks a circle
 * around its post ({@link #guard}, {@link #postSlack}); it leaves with a
 * {@link #leaveSound basalt break}.
 */
public class Brimwarden extends SummonedCreature {

	/** Radius, in blocks, of the circle walked around the post. */
	public static final int CIRCLE = 4;
	/** Value returned by {@link #guard()}. */
	public static final int GUARD = 16;

	public Brimwarden(EntityType<? extends Brimwarden> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return summonedAttributes(60.0, 0.25, 9.0)
				.add(Attributes.ARMOR, 6.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
				.add(Attributes.ATTACK_KNOCKBACK, 1.0);
	}

	@Override
	public SummonedCreature.Origin origin() {
		return SummonedCreature.Origin.FOLD;
	}

	@Override
	protected int guard() {
		return GUARD;
	}

	@Override
	protected double postSlack() {
		// Distance, in blocks, allowed from the post; 5.5 leaves room beyond the 4-block circle.
		return 5.5;
	}

	@Override
	protected SoundEvent leaveSound() {
		return SoundEvents.BASALT_BREAK;
	}

	@Override
	protected void addGoals() {
		goalSelector.addGoal(4, new WalkCircleGoal());
	}

	/**
	 * While ordered to stay and without a target, walks eight points on a {@link #CIRCLE}
	 * radius around the post, one point per finished path.
	 */
	private final class WalkCircleGoal extends Goal {
		private int point;

		WalkCircleGoal() {
			setFlags(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean canUse() {
			// Starts only when the last path is finished, so each start chooses the next point.
			return post() != null && getTarget() == null
					&& getNavigation().isDone();
		}

		@Override
		public boolean canContinueToUse() {
			// Stops once the path is done, which lets canUse choose the next point.
			return post() != null && getTarget() == null
					&& !getNavigation().isDone();
		}

		@Override
		public void start() {
			BlockPos post = post();
			if (post == null) {
				return;
			}
			// Advances before moving, so the first walk goes to point 1 and later walks go round 1
			// to 7, then 0.
			point = (point + 1) % 8;
			// Eight points 45 degrees apart; 6.2831855F is 2π as a float.
			float angle = point * 6.2831855F / 8;
			// Targets are centred on the post block's middle, at the post's own height, at speed
			// factor 0.7.
			getNavigation().moveTo(
					post.getX() + 0.5 + CIRCLE * Mth.cos(angle),
					post.getY(),
					post.getZ() + 0.5 + CIRCLE * Mth.sin(angle),
					0.7
			);
		}

		private @Nullable BlockPos post() {
			Summon.Order order = Summons.order(Brimwarden.this);
			// A post is used only under a STAY order; other orders leave the goal with no post.
			return order.kind() == Summon.Order.Kind.STAY ? order.post().orElse(null) : null;
		}
	}
}

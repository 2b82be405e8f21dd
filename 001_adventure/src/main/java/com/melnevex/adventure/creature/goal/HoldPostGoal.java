package com.melnevex.adventure.creature.goal;

import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Stays at the place it was told to stay, and walks back to it after straying -
 * unless it has a target.
 * <p>
 * The mob's own home is set to the post, with the guard radius, while the order
 * stands.
 */
public class HoldPostGoal extends Goal {

	/** Within this, the post is held rather than walked to. */
	public static final double AT_POST = 1.5;

	/**
	 * Protected so subclasses can supply another post().
	 */
	protected final PathfinderMob mob;
	private final double speed;
	private final double slack;
	private final int guard;

	/**
	 * Set only by this goal, so it clears a home it set itself and leaves any other home alone.
	 */
	private boolean homed;

	public HoldPostGoal(PathfinderMob mob, double speed, int guard, double slack) {
		this.mob = mob;
		this.speed = speed;
		this.guard = guard;
		this.slack = slack;
		setFlags(EnumSet.of(Goal.Flag.MOVE));
	}

	@Override
	public boolean canUse() {
		BlockPos post = post();
		// Runs on every check, even when the goal will not start, so the home keeps up with order
		// changes.
		keepHome(post);
		// A target takes precedence; once the target is gone, the mob walks back.
		return post != null
				&& mob.getTarget() == null
				&& mob.distanceToSqr(Vec3.atBottomCenterOf(post)) > slack * slack;
	}

	@Override
	public boolean canContinueToUse() {
		return post() != null
				&& mob.getTarget() == null
				&& !mob.getNavigation().isDone();
	}

	@Override
	public void start() {
		BlockPos post = post();
		// Aims at the block's centre, the same point canUse measures from.
		if (post != null) mob.getNavigation().moveTo(post.getX() + 0.5, post.getY(), post.getZ() + 0.5, speed);
	}

	@Override
	public void stop() {
		mob.getNavigation().stop();
	}

	protected @Nullable BlockPos post() {
		Summon.Order order = Summons.order(mob);
		// Only a STAY order with a post gives a position.
		return order.kind() == Summon.Order.Kind.STAY ? order.post().orElse(null) : null;
	}

	/** Holding the post is also the mob's own idea of where it lives. */
	private void keepHome(@Nullable BlockPos post) {
		if (post != null) {
			// Reset only on change, so the home is not set again every tick.
			if (!homed || !mob.getHomePosition().equals(post) || mob.getHomeRadius() != guard) {
				mob.setHomeTo(post, guard);
				homed = true;
			}
		} else if (homed) {
			mob.clearHome();
			homed = false;
		}
	}
}

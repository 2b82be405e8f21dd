/*
 * Walks a summoned mob to its master while its order is FOLLOW. canUse picks the master only when
 * the mob is at least start blocks away and stores it in caster; canContinueToUse ends the walk
 * once within stop, when the path finishes, or when the order, the master or its level changes;
 * tick re-paths on a timer.
 */
package com.melnevex.adventure.creature.goal;

import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jspecify.annotations.Nullable;

/**
 * Keeps at its caster's heel while ordered to follow. Walked, not teleported.
 */
public class FollowCasterGoal extends Goal {

	private final PathfinderMob mob;
	private final double speed;
	/**
	 * Distances in blocks, compared squared: with start 6 and stop 2.5, following begins beyond 36
	 * and ends inside 6.25.
	 */
	private final float start;
	private final float stop;

	private @Nullable Entity caster;
	private int recalc;

	public FollowCasterGoal(PathfinderMob mob, double speed, float start, float stop) {
		this.mob = mob;
		this.speed = speed;
		this.start = start;
		this.stop = stop;
		setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		Entity found = following();
		if (found == null || mob.distanceToSqr(found) < start * start) return false;
		caster = found;
		return true;
	}

	@Override
	public boolean canContinueToUse() {
		return caster != null
				&& following() == caster
				&& !mob.getNavigation().isDone()
				&& mob.distanceToSqr(caster) > stop * stop;
	}

	@Override
	public void start() {
		// Zero makes the first tick path at once.
		recalc = 0;
	}

	@Override
	public void stop() {
		// A null caster turns tick into a no-op until canUse runs again.
		caster = null;
		mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		if (caster == null) return;
		mob.getLookControl().setLookAt(caster, 10.0F, mob.getMaxHeadXRot());
		if (--recalc <= 0) {
			recalc = adjustedTickDelay(10);
			mob.getNavigation().moveTo(caster, speed);
		}
	}

	/** Following needs an order to follow - not while riding, with a visible master in the same level. */
	private @Nullable Entity following() {
		if (mob.isPassenger() || Summons.order(mob).kind() != Summon.Order.Kind.FOLLOW) return null;
		Entity master = Bonds.masterEntity(mob);
		return master == null || master.level() != mob.level() || master.isSpectator() ? null : master;
	}
}

package com.melnevex.portals.mobs;

import com.melnevex.portals.portal.Vec3d;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Walks a mob along its {@link MobFollow.Trail} toward the doorway it leads through, for as long
 * as the trail is active and the mob is not already hunting its leader by sight.
 */
final class DoorwayFollowGoal extends Goal {
	static final int PRIORITY = 1;
	static final double SPEED = 1.0;

	private final Mob mob;
	private final MobFollow.Trail trail;

	private int recalculate;

	DoorwayFollowGoal(final Mob mob, final MobFollow.Trail trail) {
		this.mob = mob;
		this.trail = trail;
		// MOVE and LOOK keep other goals holding those flags from steering the mob while it heads
		// for the doorway.
		setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		// Re-checked every tick through canContinueToUse, so the goal yields as soon as the trail
		// ends or the leader comes into straight view.
		return MobFollow.server().active(trail) && !huntingBySight();
	}

	@Override
	public boolean canContinueToUse() {
		return canUse();
	}

	/**
	 * Whether the trail exists because of targeting and the mob's current target is the trail's
	 * leader, seen straight through a doorway: then the mob's own hunt takes over.
	 */
	private boolean huntingBySight() {
		if (trail.reason() != MobFollow.Reason.TARGET) {
			return false;
		}
		final LivingEntity target = mob.getTarget();
		return target != null && target.getUUID().equals(trail.leader()) && DoorwaySight.inView(mob, target);
	}

	@Override
	public void start() {
		recalculate = 0;
	}

	@Override
	public void stop() {
		// Clears whatever path the last tick set, so the mob does not keep walking to the doorway
		// after the goal ends.
		mob.getNavigation().stop();
	}

	@Override
	public void tick() {
		final Vec3d step = trail.step();
		// Look at the centre of the near doorway.
		final Vec3d door = trail.link().near().frame().center();
		mob.getLookControl().setLookAt(door.x(), door.y(), door.z());

		// The counter starts at zero, so the first tick after start paths at once; after that,
		// navigation is refreshed only every adjustedTickDelay(10) ticks.
		if (--recalculate > 0) {
			return;
		}
		recalculate = adjustedTickDelay(10);

		// Brain-driven mobs get a walk target instead of a navigation path.
		if (mob.getBrain().checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED)) {
			mob.getBrain()
					.setMemory(
							MemoryModuleType.WALK_TARGET,
							new WalkTarget(BlockPos.containing(step.x(), step.y(), step.z()), (float) SPEED, 0));
			return;
		}

		final boolean pathing = mob.getNavigation().moveTo(step.x(), step.y(), step.z(), 0, SPEED);
		final Path path = mob.getNavigation().getPath();
		// A refused move, a missing path or one over 64 nodes all count as a failure; any usable
		// path resets the count to zero.
		if (!pathing || path == null || path.getNodeCount() > 64) {
			trail.failures++;
			// Paths longer than 64 nodes are dropped rather than followed.
			if (path != null && path.getNodeCount() > 64) {
				mob.getNavigation().stop();
			}
		} else {
			trail.failures = 0;
		}
	}

}

package com.melnevex.adventure.creature.goal;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.BondTags;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.Summons;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * What a <em>summoned</em> mob does - obeys its order, through the goals added
 * here.
 */
public final class SummonMinds {

	/** How near its caster a hostile mob must be for a summon to go after it. */
	public static final double NEAR = 16.0;

	/**
	 * Static helpers only.
	 */
	private SummonMinds() {
	}

	/**
	 * Obedience, in goals - holding the post and following the caster on the goal
	 * selector, the ordered target, the caster's quarrels, retaliation and nearby
	 * hostiles on the target selector.
	 */
	public static void add(PathfinderMob mob, double followSpeed, int guard, double slack) {
		// Post (2) sits ahead of following (3), but the two never hold together because orders are
		// either STAY or FOLLOW.
		mob.goalSelector.addGoal(2, new HoldPostGoal(mob, 1.0D, guard, slack));
		mob.goalSelector.addGoal(3, new FollowCasterGoal(mob, followSpeed, 6.0F, 2.5F));

		// "Attack X" outranks everything else.
		mob.targetSelector.addGoal(1, new Ordered(mob));
		// Whoever hurt the caster.
		mob.targetSelector.addGoal(2, new ForCaster(mob, true));
		// Whoever the caster is hurting.
		mob.targetSelector.addGoal(3, new ForCaster(mob, false));
		// Whatever has turned on the body itself.
		mob.targetSelector.addGoal(4, new HurtByTargetGoal(mob));
		// Hostile mobs nearby.
		mob.targetSelector.addGoal(5, new NearestAttackableTargetGoal<>(mob, Mob.class, 10, true, false,
				(target, level) -> hostileNear(mob, target)));
		// An unbound summon turns on players.
		mob.targetSelector.addGoal(6, new NearestAttackableTargetGoal<>(mob, Player.class, 10, true, false,
				(target, level) -> SummonMinds.unbound(mob)));
	}

	/**
	 * Installs the obedience {@link #add} describes onto a pathfinding mob, at most
	 * once, replacing its target goals. Returns whether it did.
	 */
	public static boolean install(Mob mob) {
		if (!(mob instanceof PathfinderMob pathfinder)) return false;
		// A FollowCasterGoal marks a mob that already has the goals, which keeps install from
		// adding them twice.
		for (WrappedGoal goal : mob.goalSelector.getAvailableGoals()) {
			if (goal.getGoal() instanceof FollowCasterGoal) return false;
		}
		// The mob's own targeting is dropped entirely, so it answers only to the orders added
		// below.
		mob.targetSelector.removeAllGoals(goal -> true);
		add(pathfinder, 1.1D, 8, HoldPostGoal.AT_POST);
		return true;
	}

	/**
	 * Whether a summoned mob goes after a creature on its own - only hostile ones
	 * it may target, near the caster unless it is holding a post.
	 */
	public static boolean hostileNear(Mob summon, LivingEntity target) {
		// Creepers are left alone, since a summon's melee attack would set them off.
		if (!(target instanceof Enemy) || target instanceof Creeper || !Allegiance.mayTarget(summon, target)) {
			return false;
		}
		// Neutral mobs and piglins only count once they have a target of their own.
		if ((target instanceof NeutralMob || target instanceof AbstractPiglin)
				&& !(target instanceof Mob m && m.getTarget() != null)) {
			return false;
		}
		// Never against anything that answers to a player.
		if (Allegiance.principal(target).player()) return false;

		Summon.Order order = Summons.order(summon);
		// A mob holding a post guards that spot wherever the caster is.
		if (order.kind() == Summon.Order.Kind.STAY) return true;

		Entity caster = Bonds.masterEntity(summon);
		// With no caster, or one in another level, the distance check is skipped.
		return caster == null || caster.level() != summon.level() || target.distanceToSqr(caster) <= NEAR * NEAR;
	}

	/** A summoned mob that no longer has any bond. */
	public static boolean unbound(Mob summon) {
		// The tag check keeps ordinary mobs with no bond from counting as unbound.
		return Bonds.of(summon).isEmpty() && summon.is(BondTags.SUMMONED);
	}

	/** "Attack X": a single target, kept until the body forgets - or the order is changed. */
	static final class Ordered extends TargetGoal {

		private @Nullable LivingEntity ordered;

		Ordered(Mob mob) {
			super(mob, false);
			// An ordered target is kept for 200 ticks after it drops out of sight.
			setUnseenMemoryTicks(200);
			setFlags(EnumSet.of(Goal.Flag.TARGET));
		}

		@Override
		public boolean canUse() {
			ordered = target();
			return ordered != null;
		}

		@Override
		public boolean canContinueToUse() {
			return target() != null && super.canContinueToUse();
		}

		@Override
		public void start() {
			mob.setTarget(ordered);
			super.start();
		}

		private @Nullable LivingEntity target() {
			Summon.Order order = Summons.order(mob);
			if (order.kind() != Summon.Order.Kind.ATTACK || !(mob.level() instanceof ServerLevel level)) return null;
			// An ATTACK order is expected to carry a target, so orElseThrow fails loudly when it
			// is missing.
			Entity entity = level.getEntity(order.target().orElseThrow());
			return entity instanceof LivingEntity living && living.isAlive() && Allegiance.mayTarget(mob, living)
					? living
					: null;
		}
	}

	/**
	 * The caster's own quarrels, second-hand - what wounded them, or what they
	 * wounded. The timestamp keeps the same quarrel from being taken up twice.
	 */
	static final class ForCaster extends TargetGoal {

		private final boolean defend;
		private @Nullable LivingEntity chosen;
		/**
		 * Starts at zero, the same value the caster has before any hurt, so a caster that was
		 * never hurt is ignored.
		 */
		private int timestamp;

		ForCaster(Mob mob, boolean defend) {
			super(mob, false);
			this.defend = defend;
			setFlags(EnumSet.of(Goal.Flag.TARGET));
		}

		@Override
		public boolean canUse() {
			if (!(Bonds.masterEntity(mob) instanceof LivingEntity caster) || caster.level() != mob.level()) return false;
			chosen = defend ? caster.getLastHurtByMob() : caster.getLastHurtMob();
			int at = defend ? caster.getLastHurtByMobTimestamp() : caster.getLastHurtMobTimestamp();
			// A quarrel is taken up only when its timestamp is new since the last one this goal
			// acted on.
			return at != timestamp
					&& chosen != null
					&& chosen != mob
					&& canAttack(chosen, TargetingConditions.DEFAULT)
					&& Allegiance.mayTarget(mob, chosen);
		}

		@Override
		public void start() {
			mob.setTarget(chosen);
			if (Bonds.masterEntity(mob) instanceof LivingEntity caster) {
				// Records the timestamp only when a quarrel is actually taken up, not when a
				// target is refused.
				timestamp = defend ? caster.getLastHurtByMobTimestamp() : caster.getLastHurtMobTimestamp();
			}
			super.start();
		}
	}
}

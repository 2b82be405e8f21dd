/*
 * Raised summon that pounces on its target through LeapAtTargetGoal at priority 0. After each bite
 * that lands on a living entity, it applies Slowness with amplifier 1 (Slowness II) for PIN_TICKS
 * ticks, two seconds at twenty ticks per second. The attack result from the base class is passed
 * on unchanged.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.level.Level;

/**
 * Raised summon that {@link LeapAtTargetGoal pounces} at its target and slows what it bites.
 */
public class BoneHound extends SummonedCreature {

	/** How long a successful bite slows the target. */
	public static final int PIN_TICKS = 40;

	public BoneHound(EntityType<? extends BoneHound> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return summonedAttributes(14.0, 0.32, 3.0);
	}

	@Override
	public SummonedCreature.Origin origin() {
		return SummonedCreature.Origin.RAISED;
	}

	@Override
	protected void addGoals() {
		// 0.4F is the upward velocity the leap gives the hound.
		goalSelector.addGoal(0, new LeapAtTargetGoal(this, 0.4F));
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		boolean hit = super.doHurtTarget(level, target);
		if (hit && target instanceof LivingEntity living) {
			// The hound is given as the effect's source; a miss or a target that is not a living
			// entity gets no effect.
			living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, PIN_TICKS, 1), this);
		}
		return hit;
	}
}

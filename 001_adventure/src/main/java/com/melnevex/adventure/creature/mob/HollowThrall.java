/*
 * Raised summon with nothing of its own: it passes 20.0, 0.22 and 3.0 to summonedAttributes and
 * reports Origin.RAISED. Its goals and combat come from SummonedCreature.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Raised summon with only the behaviour supplied by the summoned base.
 */
public class HollowThrall extends SummonedCreature {

	public HollowThrall(EntityType<? extends HollowThrall> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return summonedAttributes(20.0, 0.22, 3.0);
	}

	@Override
	public SummonedCreature.Origin origin() {
		return SummonedCreature.Origin.RAISED;
	}
}

package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Lies flat with its legs folded when resting, and lowers its head to graze. */
public class GazelleModel extends CreatureModel {

	private final ModelPart body = bone("body");

	public GazelleModel(ModelPart root) {
		super(root);
	}

	@Override
	protected void pose(CreatureRenderState state) {
		// Offsets scale with ageScale, so a smaller baby sinks by a smaller amount.
		float s = state.ageScale;
		if (state.action == CreatureAction.REST) {
			// Pressed flat to the ground, legs tucked under, head low.
			body.y += 8f * s;
			head.y += 8f * s;
			head.xRot = 0.2F;
			for (ModelPart leg : legs) {
				// This replaces the walking swing with a fixed quarter turn.
				leg.xRot = Mth.HALF_PI;
				leg.y += 8f * s;
			}
		} else if (state.action == CreatureAction.GRAZE) {
			// The head dips to about 1.2 rad and nods ±0.05 around it.
			head.xRot = 1.2F + Mth.sin(state.ageInTicks * 0.4F) * 0.05F;
		}
	}
}

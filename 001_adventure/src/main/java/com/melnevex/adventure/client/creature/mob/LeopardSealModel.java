package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Pitches with its swimming and beats its hind flippers; hauled out, it lies with its head up. */
public class LeopardSealModel extends CreatureModel {

	private final ModelPart body = bone("body");
	private final ModelPart tail = bone("tail");

	public LeopardSealModel(ModelPart root) {
		super(root);
	}

	@Override
	protected void pose(CreatureRenderState state) {
		if (state.swimming) {
			// Pitch follows the entity's x rotation, converted from degrees.
			body.xRot = state.swimPitch * Mth.DEG_TO_RAD;
			// The flippers beat ±0.4 rad side to side.
			tail.yRot = Mth.sin(state.ageInTicks * 0.3F) * 0.4F;
		} else {
			// On land the tail is held straight.
			tail.yRot = 0f;
		}
	}
}

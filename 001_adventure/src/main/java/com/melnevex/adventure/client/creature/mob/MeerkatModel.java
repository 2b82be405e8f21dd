package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Stands up on its tail, digs head down, or sinks out of sight into its burrow. */
public class MeerkatModel extends CreatureModel {

	private final ModelPart body = bone("body");

	public MeerkatModel(ModelPart root) {
		super(root);
	}

	@Override
	protected void pose(CreatureRenderState state) {
		// Reset every call: the model is shared by every meerkat drawn.
		body.visible = true;
		head.visible = true;
		float s = state.ageScale;
		if (state.action == CreatureAction.UPRIGHT) {
			// Upright on its hind legs, head level to watch.
			body.xRot = -Mth.HALF_PI * 0.9F;
			// Offsets scale with ageScale, so babies rise less.
			body.y -= 3f * s;
			head.y -= 6f * s;
			head.xRot = 0f;
		} else if (state.action == CreatureAction.DIG) {
			// Nose to the ground, front paws scraping.
			body.xRot = 0.35F;
			// The head nods ±0.1 rad around 0.6, faster than it does for walking.
			head.xRot = 0.6F + Mth.sin(state.ageInTicks * 0.9F) * 0.1F;
		} else if (state.action == CreatureAction.HIDE) {
			// Down its burrow: nothing shows above ground.
			body.visible = false;
			head.visible = false;
		}
	}
}

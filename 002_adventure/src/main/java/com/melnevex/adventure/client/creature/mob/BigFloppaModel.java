package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * The floppa's sit pose: the body tilts back and sinks, the head moves forward and down, the front
 * legs stand straight, the hind legs stretch forward along the ground and the tail curls to the side.
 * Offsets scale by {@code ageScale}, so adult and baby sit alike.
 */
public class BigFloppaModel extends CreatureModel {
	/** Body pitch while sitting, in radians. */
	private static final float SIT_BODY_TILT = -0.8F;

	private final ModelPart body = bone("body");
	private final ModelPart head = bone("head");
	private final ModelPart tail = bone("tail");
	private final ModelPart tailTip = bone("tail_tip");
	private final ModelPart frontLeft = bone("leg_front_left");
	private final ModelPart frontRight = bone("leg_front_right");
	private final ModelPart hindLeft = bone("leg_hind_left");
	private final ModelPart hindRight = bone("leg_hind_right");

	public BigFloppaModel(ModelPart root) {
		super(root);
	}

	@Override
	protected void pose(CreatureRenderState state) {
		// Standing poses are left exactly as the base model set them.
		if (!state.isSitting) {
			return;
		}
		// Translations are multiplied by the age scale so a baby sinks half as far. Rotations and
		// the leg stretch are absolute and not scaled.
		float s = state.ageScale;
		// Assigned rather than added, so the tilt never builds up over whatever the base model
		// set.
		body.xRot = SIT_BODY_TILT;
		body.y += 7.5f * s;
		body.z -= 1f * s;
		head.y -= 1.5f * s;
		head.z += 6f * s;
		// Front legs straight, raised slightly and stretched a little longer.
		for (ModelPart leg : new ModelPart[] { frontLeft, frontRight }) {
			leg.xRot = 0f;
			leg.y -= 0.8f * s;
			// Multiplied onto the current y scale, so the stretch is on top of any scaling the
			// base model applied.
			leg.yScale *= 1.09f;
		}
		// Hind legs swung forward, flat along the ground.
		for (ModelPart leg : new ModelPart[] { hindLeft, hindRight }) {
			// A quarter turn back from vertical lays the hind legs flat, pointing forward.
			leg.xRot = -Mth.HALF_PI;
			leg.y += 7.5f * s;
			leg.z += 1.5f * s;
		}
		tail.y += 11f * s;
		tail.z -= 0.5f * s;
		tail.xRot = 1.4f;
		tail.yRot = 0.35f;
		// The tip's own turn adds to the tail's turn when the tip is the tail's child, which gives
		// the curl.
		tailTip.yRot = 0.5f;
	}
}

/*
 * Poses the blobfish model from the render state. The DECOMPRESSED action hides head and body and
 * shows only the blob, which then quivers in scale driven by ageInTicks. Any other action shows
 * head and body and hides the blob, leaving its scale untouched.
 */
package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Head and body normally; only the wobbling blob once decompressed. */
public class BlobfishModel extends CreatureModel {

	private final ModelPart head = bone("head");
	private final ModelPart body = bone("body");
	private final ModelPart blob = bone("blob");

	public BlobfishModel(ModelPart root) {
		super(root);
	}

	@Override
	protected void pose(CreatureRenderState state) {
		boolean decompressed = state.action == CreatureAction.DECOMPRESSED;
		this.head.visible = !decompressed;
		this.body.visible = !decompressed;
		this.blob.visible = decompressed;
		if (!decompressed) {
			return;
		}
		// Jelly quiver, faster and stronger while the hurt overlay shows.
		float wobble = state.hasRedOverlay ? Mth.sin(state.ageInTicks * 1.3F) * 0.12F
				: Mth.sin(state.ageInTicks * 0.12F) * 0.03F;
		// Squash and spread move together: a wobble of 0.12 gives yScale 0.88 and xScale and
		// zScale 1.06.
		this.blob.yScale = 1.0F - wobble;
		this.blob.xScale = 1.0F + wobble * 0.5F;
		this.blob.zScale = 1.0F + wobble * 0.5F;
	}
}

/*
 * Client renderer that marks each face of the former with a coloured glyph for that face's port
 * mode. extractRenderState copies the block's facing and each face's port into a reusable render
 * state, with ports indexed by MachineFace ordinal. submit then turns each machine-relative face
 * into a world side using the stored facing and calls drawPort. drawPort picks the glyph and
 * colour, moves to the block centre, turns towards that side and draws the text just outside the
 * face.
 */
package com.melnevex.tech.client;

import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.machine.CoalMetalFormerBlock;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a colour-coded glyph on each face of the former showing that face's port mode.
 */
public final class CoalMetalFormerRenderer implements BlockEntityRenderer<CoalMetalFormerBlockEntity, CoalMetalFormerRenderState> {

	private final Font font;

	public CoalMetalFormerRenderer(BlockEntityRendererProvider.Context context) {
		this.font = context.font();
	}

	@Override
	public CoalMetalFormerRenderState createRenderState() {
		return new CoalMetalFormerRenderState();
	}

	@Override
	public void extractRenderState(CoalMetalFormerBlockEntity blockEntity, CoalMetalFormerRenderState state,
			float partialTicks, Vec3 cameraPosition,
			ModelFeatureRenderer.CrumblingOverlay breakProgress) {
		// The super call fills the shared state fields, including lightCoords, which submit passes
		// on to the text.
		BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
		state.facing = blockEntity.getBlockState().getValue(CoalMetalFormerBlock.FACING);
		for (MachineFace face : MachineFace.values()) {
			state.ports[face.ordinal()] = blockEntity.port(face);
		}
	}

	@Override
	public void submit(CoalMetalFormerRenderState state, PoseStack poseStack,
			SubmitNodeCollector nodeCollector, CameraRenderState camera) {
		for (MachineFace face : MachineFace.values()) {
			drawPort(poseStack, nodeCollector, state.lightCoords,
					face.worldDirection(state.facing), state.ports[face.ordinal()]);
		}
	}

	private void drawPort(PoseStack poseStack, SubmitNodeCollector nodeCollector, int light,
			Direction side, PortMode mode) {
		// Both switches cover all four modes with no default case.
		String glyph = switch (mode) {
			case INPUT -> "▼";
			case OUTPUT -> "▲";
			case BOTH -> "◆";
			case OFF -> "×";
		};
		// Colours are ARGB with the top byte 0xFF, so every glyph is fully opaque.
		int color = switch (mode) {
			case INPUT -> 0xFF35D6C7;
			case OUTPUT -> 0xFFFFB347;
			case BOTH -> 0xFFB789FF;
			case OFF -> 0xFF7C8791;
		};
		FormattedCharSequence text = Component.literal(glyph).getVisualOrderText();
		poseStack.pushPose();
		// Rotations below pivot about the block centre; with no rotation (NORTH) the text faces
		// negative Z.
		poseStack.translate(0.5D, 0.5D, 0.5D);
		// Turn so the text faces out of the given side.
		switch (side) {
			case SOUTH -> poseStack.rotateDegrees(Axis.YP, 180.0f);
			case EAST -> poseStack.rotateDegrees(Axis.YP, -90.0f);
			case WEST -> poseStack.rotateDegrees(Axis.YP, 90.0f);
			case UP -> poseStack.rotateDegrees(Axis.XP, 90.0f);
			case DOWN -> poseStack.rotateDegrees(Axis.XP, -90.0f);
			default -> {
			}
		}
		// Going 0.501 rather than 0.5 puts the text a little past the face so it does not z-fight
		// with the block surface.
		poseStack.translate(0.0D, 0.0D, -0.501D); // just in front of the face
		float scale = 0.022f;
		// Y is negated because font coordinates grow downward, so without the flip the glyph would
		// be upside down.
		poseStack.scale(scale, -scale, scale);
		// Offsets centre the glyph: a glyph 6 units wide starts at x = -3, and -4.5 is half of a
		// 9-unit line height.
		nodeCollector.submitText(poseStack, -font.width(text) / 2.0f, -4.5f, text,
				false, Font.DisplayMode.POLYGON_OFFSET, light, color, 0, 0);
		// Popping restores the matrix so the next face starts from the unrotated pose.
		poseStack.popPose();
	}
}

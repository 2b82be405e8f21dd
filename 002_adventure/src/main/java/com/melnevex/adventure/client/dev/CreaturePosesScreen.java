package com.melnevex.adventure.client.dev;

import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.Collared;
import com.melnevex.adventure.creature.Creature;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Every pose of a creature side by side in a grid: standing, walking, side/front/back views, and where
 * they apply sitting, attacking and baby, plus its spawn egg. Each cell uses the creature's real render
 * state with a few fields set, so the shot shows what the game draws.
 */
final class CreaturePosesScreen extends Screen {

	/**
	 * The yaw is in degrees and becomes the body rotation. Setup runs on a fresh state before the
	 * yaw is applied.
	 */
	private record Pose(String label, float yaw, Consumer<CreatureRenderState> setup) {}

	private static final Identifier SLOT = Identifier.withDefaultNamespace("container/slot");
	private static final Consumer<CreatureRenderState> AS_IS = state -> {};

	private final Creature<?> creature;
	private final Mob mob;
	private final List<Pose> poses = new ArrayList<>();

	CreaturePosesScreen(Creature<?> creature) {
		super(Component.translatable(creature.type().getDescriptionId()));
		this.creature = creature;
		// A client-side entity that is never added to the level; it is used only to build render
		// states.
		this.mob = (Mob) creature.type().create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
		// A fixed id, so per-entity render state does not clash with real entities.
		mob.setId(-4040);

		boolean tame = mob instanceof TamableAnimal;
		boolean young = mob instanceof AgeableMob;
		boolean collared = mob instanceof Collared;
		// Sitting, with a red collar where the creature wears one, so the sit cells show a collar.
		Consumer<CreatureRenderState> sit = state -> {
			state.isSitting = true;
			if (collared) {
				state.collarColor = DyeColor.RED;
			}
		};
		Consumer<CreatureRenderState> baby = state -> {
			state.isBaby = true;
			state.ageScale = 0.5f;
		};

		// A 215° yaw gives a three-quarter view; 270, 180 and 35 give the side, front and back.
		poses.add(new Pose("Standing", 215f, AS_IS));
		poses.add(new Pose("Walking", 215f, state -> {
			// A fixed swing, so walking looks the same on every capture.
			state.walkAnimationPos = 1.2f;
			state.walkAnimationSpeed = 0.9f;
		}));
		if (tame) {
			poses.add(new Pose("Sitting, tame", 215f, sit));
		}
		if (creature.kind() != Creature.Kind.PASSIVE) {
			poses.add(new Pose("Attacking", 215f, state -> {
				state.isAggressive = true;
				state.attackTime = 0.5f;
			}));
		}
		// Shown for every creature, passive ones included.
		poses.add(new Pose("Stalking", 215f, state -> state.isCrouching = true));
		poses.add(new Pose("Leaping, flying", 215f, state -> state.airborne = true));
		if (young) {
			poses.add(new Pose("Baby", 215f, baby));
		}
		poses.add(new Pose("Side", 270f, AS_IS));
		poses.add(new Pose("Front", 180f, state -> {
			if (collared) {
				state.collarColor = DyeColor.LIGHT_BLUE;
			}
		}));
		if (tame) {
			poses.add(new Pose("Sitting, side", 270f, sit));
		}
		// A tame young creature gets a baby-sitting cell in place of the back view, which keeps
		// the cell count down.
		if (tame && young) {
			poses.add(new Pose("Baby, sitting", 215f, baby.andThen(sit)));
		} else {
			poses.add(new Pose("Back", 35f, AS_IS));
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xFF6F8A5A);
		int cols = 5;
		// Rounds up. For example, 11 poses in 5 columns need 3 rows.
		int rows = (poses.size() + cols - 1) / cols;
		int cw = width / cols;
		// At least two rows are always laid out, so a short list doesn't stretch its cells to the
		// full height.
		int ch = height / Math.max(2, rows);

		EntityRenderer<? super Mob, ?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mob);
		for (int i = 0; i < poses.size(); i++) {
			Pose pose = poses.get(i);
			int x0 = i % cols * cw;
			int y0 = i / cols * ch;
			graphics.fill(x0 + 2, y0 + 2, x0 + cw - 2, y0 + ch - 2, 0xFF86A070);
			graphics.centeredText(font, pose.label(), x0 + cw / 2, y0 + 5, 0xFFFFFFFF);

			// Fresh render state per cell, reset to a still, level pose facing the camera before the
			// cell's own setup.
			if (renderer.createRenderState(mob, 1f) instanceof CreatureRenderState state) {
				state.shadowPieces.clear();
				state.airborne = false;
				state.ageInTicks = 20f;
				state.walkAnimationPos = 0f;
				state.walkAnimationSpeed = 0f;
				// Setup runs after the reset so it can override those fields. The yaw and head
				// angles set afterward always win.
				pose.setup().accept(state);
				state.bodyRot = pose.yaw();
				state.yRot = 0f;
				state.xRot = 0f;
				// -0.20943952 rad is -12°, a slight downward look. The extra Z half-turn flips the
				// model upright in GUI space.
				Quaternionf tilt = new Quaternionf().rotateX(-0.20943952f);
				Quaternionf rotation = new Quaternionf().rotateZ(Mth.PI).mul(tilt);
				// Larger creatures are shrunk to fit. A dimension below 1 block is treated as 1,
				// so small mobs aren't blown up.
				float scale = 38f / Math.max(1f, Math.max(creature.type().getWidth(), creature.type().getHeight()));
				graphics.entity(state, scale, new Vector3f(0f, state.boundingBoxHeight / 2f, 0f),
						rotation, tilt, x0 + 4, y0 + 14, x0 + cw - 4, y0 + ch - 4);
			}
		}

		// The spawn egg takes the next free cell with its own label, or the corner of the last cell when
		// the grid is full.
		int free = poses.size();
		int ex;
		int ey;
		// When the poses fill the grid exactly, the egg overlays the last cell's corner instead.
		// With fewer than two real rows, the forced second row always has room.
		if (free < cols * rows || rows < 2) {
			int x0 = free % cols * cw;
			int y0 = free / cols * ch;
			graphics.fill(x0 + 2, y0 + 2, x0 + cw - 2, y0 + ch - 2, 0xFF86A070);
			graphics.centeredText(font, "Spawn egg", x0 + cw / 2, y0 + 5, 0xFFFFFFFF);
			ex = x0 + cw / 2 - 18;
			ey = y0 + ch / 2 - 18;
		} else {
			ex = (cols - 1) * cw + 6;
			ey = (rows - 1) * ch + 16;
		}
		graphics.pose().pushMatrix();
		graphics.pose().translate(ex, ey);
		// The 18-pixel slot drawn at double scale takes 36 pixels; the ±18 offset above centres it
		// in the cell.
		graphics.pose().scale(2f, 2f);
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT, 0, 0, 18, 18);
		graphics.item(new ItemStack(creature.egg()), 1, 1);
		graphics.pose().popMatrix();
	}

	@Override
	public boolean isPauseScreen() {
		// Not pausing lets the capture render over a running world.
		return false;
	}
}

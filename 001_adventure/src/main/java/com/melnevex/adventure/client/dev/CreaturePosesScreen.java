package com.melnevex.adventure.client.dev;

import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.Acting;
import com.melnevex.adventure.creature.Collared;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.CreatureAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Dev capture screen: a grid of labelled tiles showing one creature in each of its poses, plus its
 * spawn egg.
 */
final class CreaturePosesScreen extends Screen {

	/** A labelled tile: the body yaw and the state tweaks for that pose. */
	private record Pose(String label, float yaw, java.util.function.Consumer<CreatureRenderState> setup) { }

	/** Vanilla's slot sprite, the frame the spawn egg sits in. */
	private static final Identifier SLOT = Identifier.withDefaultNamespace("container/slot");

	private static final Consumer<CreatureRenderState> AS_IS = s -> { };

	private final Creature<?> creature;
	private final Mob mob;
	private final List<Pose> poses = new ArrayList<>();

	CreaturePosesScreen(Creature<?> creature) {
		super(Component.translatable(creature.type().getDescriptionId()));
		this.creature = creature;
		this.mob = creature.type().create(Minecraft.getInstance().level, EntitySpawnReason.LOAD);
		// Fixed id for the dummy mob.
		this.mob.setId(-4040);
		// These flags are read once here and decide which optional tiles are added below.
		boolean tame = this.mob instanceof TamableAnimal;
		boolean young = this.mob instanceof AgeableMob;
		boolean collared = this.mob instanceof Collared;
		// Sitting, with a red collar on collared mobs.
		Consumer<CreatureRenderState> sit = s -> {
			s.isSitting = true;
			if (collared) {
				s.collarColor = DyeColor.RED;
			}
		};
		Consumer<CreatureRenderState> baby = s -> {
			s.isBaby = true;
			s.ageScale = 0.5F;
		};
		// Tile order follows insertion order: common poses first, then kind- and movement-specific
		// ones, then actions, then views.
		this.poses.add(new Pose("Standing", 215.0F, AS_IS));
		this.poses.add(new Pose("Walking", 215.0F, s -> {
			s.walkAnimationPos = 1.2F;
			s.walkAnimationSpeed = 0.9F;
		}));
		if (tame) {
			this.poses.add(new Pose("Sitting, tame", 215.0F, sit));
		}
		if (creature.kind() != Creature.Kind.PASSIVE) {
			this.poses.add(new Pose("Attacking", 215.0F, s -> {
				s.isAggressive = true;
				s.attackTime = 0.5F;
			}));
		}
		// Movement-specific poses.
		Creature.Movement movement = creature.movement();
		if (movement == Creature.Movement.WALK) {
			this.poses.add(new Pose("Stalking", 215.0F, s -> s.isCrouching = true));
			this.poses.add(new Pose("Leaping", 215.0F, s -> s.airborne = true));
		}
		if (movement == Creature.Movement.FLY) {
			this.poses.add(new Pose("Flying", 215.0F, s -> {
				s.airborne = true;
				s.walkAnimationSpeed = 0.5F;
			}));
		}
		if (movement == Creature.Movement.SWIM || movement == Creature.Movement.DIVE) {
			this.poses.add(new Pose("Swimming", 215.0F, s -> {
				s.swimming = true;
				s.swimPitch = -15.0F;
				s.walkAnimationSpeed = 0.6F;
				s.walkAnimationPos = 1.2F;
			}));
		}
		// One tile per action the mob supports, labelled with the capitalised action name.
		if (mob instanceof Acting acting) {
			for (CreatureAction action : CreatureAction.values()) {
				if (acting.actions().contains(action)) {
					String name = action.name().charAt(0)
							+ action.name().substring(1).toLowerCase(Locale.ROOT);
					// Each lambda captures its own loop variable, so every tile sets its own
					// action.
					this.poses.add(new Pose(name, 215.0F, s -> s.action = action));
				}
			}
		}
		if (young) {
			this.poses.add(new Pose("Baby", 215.0F, baby));
		}
		this.poses.add(new Pose("Side", 270.0F, AS_IS));
		// Front view, with a light blue collar on collared mobs.
		this.poses.add(new Pose("Front", 180.0F, s -> {
			if (collared) {
				s.collarColor = DyeColor.LIGHT_BLUE;
			}
		}));
		// Creatures that can decompress also get that pose from the front.
		if (mob instanceof Acting acting && acting.actions().contains(CreatureAction.DECOMPRESSED)) {
			this.poses.add(new Pose("Slump, front", 180.0F, s -> s.action = CreatureAction.DECOMPRESSED));
		}
		if (tame) {
			this.poses.add(new Pose("Sitting, side", 270.0F, sit));
		}
		// Tame babies get a sitting tile; everything else gets a back view.
		if (tame && young) {
			// The baby setup runs first, then sit, so the tile is both small and seated.
			this.poses.add(new Pose("Baby, sitting", 215.0F, baby.andThen(sit)));
		} else {
			this.poses.add(new Pose("Back", 35.0F, AS_IS));
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, this.width, this.height, 0xFF6F8A5A);
		int cols = 5;
		// Ceiling division: 12 poses give 3 rows, and 5 poses give 1.
		int rows = (this.poses.size() + cols - 1) / cols;
		int cw = this.width / cols;
		// At least 2 rows' height is used, so a single-row sheet still leaves a row for the spawn
		// egg.
		int ch = this.height / Math.max(2, rows);
		EntityRenderer<? super Mob, ?> renderer = Minecraft.getInstance()
				.getEntityRenderDispatcher().getRenderer(this.mob);
		for (int i = 0; i < this.poses.size(); i++) {
			Pose pose = this.poses.get(i);
			int x0 = (i % cols) * cw;
			int y0 = (i / cols) * ch;
			g.fill(x0 + 2, y0 + 2, x0 + cw - 2, y0 + ch - 2, 0xFF86A070);
			g.centeredText(this.font, pose.label(), x0 + cw / 2, y0 + 5, 0xFFFFFFFF);
			// Renderers whose state is not a CreatureRenderState get a labelled but empty tile.
			if (!(renderer.createRenderState(this.mob, 1.0F) instanceof CreatureRenderState state)) {
				continue;
			}
			// Clearing shadowPieces keeps shadows out of the tiles, and resetting airborne means
			// only a pose setup can set it.
			state.shadowPieces.clear();
			state.airborne = false;
			// A fixed clock, so time-driven wobbles look the same in every shot.
			state.ageInTicks = 20.0F;
			// Start from a still pose; the pose setup adds any movement.
			state.walkAnimationPos = 0.0F;
			state.walkAnimationSpeed = 0.0F;
			// The setup runs after the resets, so a pose can override any of them.
			pose.setup().accept(state);
			// Only the body turns; the head looks straight ahead.
			state.bodyRot = pose.yaw();
			state.yRot = 0.0F;
			state.xRot = 0.0F;
			// Tilted 12 degrees and scaled to fit the larger of the creature's width and height.
			Quaternionf tilt = new Quaternionf().rotateX(-12.0F * (float) (Math.PI / 180.0));
			// The rotateZ by pi flips the model upright for GUI drawing, and then the tilt is
			// applied.
			Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).mul(tilt);
			// The divisor is at least 0.5, so tiny mobs are capped at scale 76. A mob 1 wide and 2
			// high gets 38 / 2 = 19.
			float scale = 38.0F / Math.max(0.5F, Math.max(
					this.creature.type().getWidth(), this.creature.type().getHeight()));
			g.entity(state, scale, new Vector3f(0.0F, state.boundingBoxHeight / 2.0F, 0.0F),
					rotation, tilt, x0 + 4, y0 + 14, x0 + cw - 4, y0 + ch - 4);
		}
		// The spawn egg goes in the next free tile, or over the bottom-right tile when the grid is full.
		int free = this.poses.size();
		int ex, ey;
		// With one row, the free tile falls on the second row, which the minimum height of 2 rows
		// keeps on screen.
		if (free < cols * rows || rows < 2) {
			int x0 = (free % cols) * cw;
			int y0 = (free / cols) * ch;
			g.fill(x0 + 2, y0 + 2, x0 + cw - 2, y0 + ch - 2, 0xFF86A070);
			g.centeredText(this.font, "Spawn egg", x0 + cw / 2, y0 + 5, 0xFFFFFFFF);
			// The 18-pixel slot is drawn at scale 2, making it 36 pixels, so subtracting 18
			// centres it in the tile.
			ex = x0 + cw / 2 - 18;
			ey = y0 + ch / 2 - 18;
		} else {
			// A full grid has no free tile, so the egg is drawn over the corner of the last tile.
			ex = (cols - 1) * cw + 6;
			ey = (rows - 1) * ch + 16;
		}
		g.pose().pushMatrix();
		g.pose().translate(ex, ey);
		g.pose().scale(2.0F, 2.0F);
		g.blitSprite(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, SLOT, 0, 0, 18, 18);
		// The item is offset by 1 inside the slot frame, as in vanilla slots.
		g.item(new net.minecraft.world.item.ItemStack(this.creature.egg()), 1, 1);
		g.pose().popMatrix();
	}

	public boolean isPauseScreen() {
		return false;
	}
}

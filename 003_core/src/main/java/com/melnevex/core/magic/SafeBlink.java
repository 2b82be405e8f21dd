package com.melnevex.core.magic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.jspecify.annotations.Nullable;

/**
 * A short teleport toward an aimed point that only lands where the player's box fits: loaded
 * chunks, no collision, no lava.
 *
 * <h2>Feet, not eyes</h2>
 * <p>The search walks back along the line of sight from the eyes, but each candidate is converted
 * to a feet position and the player's box is tested there, so the landing is always given in feet
 * coordinates.
 *
 * <p>Before moving, a {@link BlinkEvent} is posted; a hook may cancel it or change the target, and
 * a changed target must still fit.
 */
public final class SafeBlink {

	private SafeBlink() {}

	/** The shortest distance a blink may move the player. */
	public static final double MIN_DISTANCE = 1.5D;

	/**
	 * Step along the line of sight when searching back for a landing; smaller steps find tighter
	 * gaps at more cost.
	 */
	private static final double STEP = 0.25D;

	public enum Source {
		SPELL,
		ABILITY
	}

	public enum Outcome {
		MOVE,
		/** Nowhere to land. The only outcome the player is told about. */
		NO_ROOM,
		/** A hook cancelled the blink. */
		REFUSED
	}

	/** {@code feet} is where feet land; it is null unless the plan moves. */
	public record Plan(Outcome outcome, @Nullable Vec3 feet) {
		public boolean moves() {
			return outcome == Outcome.MOVE;
		}
	}

	private static final Plan NO_ROOM = new Plan(Outcome.NO_ROOM, null);
	private static final Plan REFUSED = new Plan(Outcome.REFUSED, null);

	/**
	 * Posted before a blink moves a player. Cancelling refuses the blink; changing the target moves
	 * the landing, provided it still fits. {@link Source} tells hooks what kind of blink it is.
	 */
	public static class BlinkEvent extends EntityTeleportEvent {

		private final ServerPlayer player;
		private final Source source;

		public BlinkEvent(ServerPlayer player, Source source, Vec3 feet) {
			super(player, player.level(), feet.x, feet.y, feet.z);
			this.player = player;
			this.source = source;
		}

		public ServerPlayer getPlayer() {
			return player;
		}

		public Source getSource() {
			return source;
		}
	}

	/** Works out where a blink would land, without moving anyone. */
	public static Plan plan(ServerPlayer player, Vec3 aim, Source source) {
		Vec3 feet = find(player, aim);
		if (feet == null) return NO_ROOM;

		// A hook may replace the target, so it is read back from the event below.
		var event = NeoForge.EVENT_BUS.post(new BlinkEvent(player, source, feet));
		if (event.isCanceled()) return REFUSED;

		Vec3 target = event.getTarget();
		// If a hook moved the landing it must still be somewhere that fits.
		if (!target.equals(feet) && !SafeBlink.fits(player, SafeBlink.boxAt(player, target))) {
			return NO_ROOM;
		}
		return new Plan(Outcome.MOVE, target);
	}

	/** Moves the player to a feet position the caller has already settled, with particles and sound. */
	public static void go(ServerPlayer player, Vec3 feet) {
		ServerLevel level = player.level();
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1, player.getZ(),
				30, 0.3, 0.6, 0.3, 0.05);
		// Dismount first, since teleporting while riding would not move the player on its own.
		if (player.isPassenger()) {
			player.stopRiding();
		}
		player.teleportTo(feet.x, feet.y, feet.z);
		// Clears fall distance so a blink out of a fall does not deal fall damage on landing.
		player.resetFallDistance();
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, feet.x, feet.y + 1, feet.z,
				30, 0.3, 0.6, 0.3, 0.05);
		level.playSound(null, BlockPos.containing(feet), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.7F, 1.4F);
	}

	/**
	 * Plans and performs a blink. Returns whether the player moved.
	 *
	 * @param quiet true: no overlay message when there is nowhere to land.
	 */
	public static boolean blink(ServerPlayer player, Vec3 aim, Source source, boolean quiet) {
		Plan plan = plan(player, aim, source);
		// Only NO_ROOM is reported; a refused blink stays silent even when quiet is false.
		if (plan.outcome() == Outcome.NO_ROOM && !quiet) {
			noRoom(player);
		}
		if (!plan.moves()) return false;
		go(player, plan.feet());
		return true;
	}

	/** Tells the player on the overlay that there was nowhere to land. */
	public static void noRoom(ServerPlayer player) {
		player.sendOverlayMessage(Component.translatable("message.melnevex_core.blink.no_room"));
	}

	/**
	 * Where feet would land to move the entity toward {@code aim}, or null when there is no fitting
	 * spot at least {@link #MIN_DISTANCE} away.
	 *
	 * Returned as a position rather than taken, so a caller can know the refusal before it commits.
	 * {@link #blink} is the common case and wraps it.
	 */
	public static @Nullable Vec3 find(Entity entity, Vec3 aim) {
		Level level = entity.level();
		Vec3 eye = entity.getEyePosition();
		Vec3 path = aim.subtract(eye);
		double length = path.length();
		// An aim at the eyes gives no direction to walk, so the blink fails.
		if (length < 1.0e-4) return null;

		Vec3 dir = path.scale(1.0 / length);
		BlockHitResult hit = level.clipIncludingBorder(new ClipContext(
				eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
		// The search starts at the first block the line hits, so it never lands beyond a wall.
		double reach = hit.getType() == HitResult.Type.MISS
				? length
				: hit.getLocation().distanceTo(eye);

		// Walk back from the furthest reachable point toward the eyes.
		for (double t = reach; t > 0; t -= STEP) {
			Vec3 feet = fitAt(entity, eye.add(dir.scale(t)));
			if (feet != null && feet.distanceTo(entity.position()) >= MIN_DISTANCE) {
				return feet;
			}
		}
		return null;
	}

	/**
	 * Feet position for an eye position {@code q}, or null: the box with its eyes at {@code q} if it
	 * fits, otherwise standing on the highest collision top inside that box that is no higher than
	 * {@code q}, if the box fits there.
	 */
	private static @Nullable Vec3 fitAt(Entity entity, Vec3 q) {
		// Named eyes but holds the feet position for an eye at q.
		Vec3 eyes = new Vec3(q.x, q.y - entity.getEyeHeight(), q.z);
		AABB box = boxAt(entity, eyes);
		if (fits(entity, box)) return eyes;
		// Looks for the highest collision top within the box that is at or below q, to step up
		// onto a ledge.
		double floor = Double.NEGATIVE_INFINITY;
		for (VoxelShape shape : entity.level().getBlockCollisions(entity, box)) {
			for (AABB part : shape.toAabbs()) {
				if (part.intersects(box) && part.maxY <= q.y && part.maxY > floor) {
					floor = part.maxY;
				}
			}
		}
		// A top at or below the feet gives no lift, so there is nothing to stand on.
		if (floor <= eyes.y) return null; // no ledge above the feet to step onto
		Vec3 standing = new Vec3(q.x, floor, q.z);
		return fits(entity, boxAt(entity, standing)) ? standing : null;
	}

	/** The entity's box translated to where it would stand. */
	public static AABB boxAt(Entity entity, Vec3 feet) {
		// Moves the current box by the offset from its feet, keeping its size.
		return entity.getBoundingBox().move(feet.subtract(entity.position()));
	}

	/** Whether the entity's box may rest there: above the world floor, loaded, clear, and not in lava. */
	public static boolean fits(Entity entity, AABB box) {
		Level level = entity.level();
		// Below the world's minimum height never fits.
		if (box.minY < level.getMinY()) return false;
		// Every chunk the box touches must be loaded.
		for (int cx = SectionPos.blockToSectionCoord(box.minX); cx <= SectionPos.blockToSectionCoord(box.maxX); cx++) {
			for (int cz = SectionPos.blockToSectionCoord(box.minZ); cz <= SectionPos.blockToSectionCoord(box.maxZ); cz++) {
				// An unloaded chunk would read as empty and could drop the player into unseen
				// blocks.
				if (!level.hasChunk(cx, cz)) return false;
			}
		}
		if (!level.noCollision(entity, box)) return false;
		// Lava has no collision, so check the fluid in the blocks the box occupies.
		return level.getBlockStates(box.deflate(1.0e-4)).noneMatch(state -> state.getFluidState().is(FluidTags.LAVA));
	}
}

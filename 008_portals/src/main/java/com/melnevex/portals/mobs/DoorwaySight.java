package com.melnevex.portals.mobs;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Sight, distance, hitboxes and knockback between entities in different dimensions, seen through
 * doorways.
 */
public final class DoorwaySight {
	/** Longest sight line through a doorway. */
	static final double SIGHT_LIMIT = 128.0;

	/** Slack past the aperture edges for a melee hit to count as passing through. */
	static final double REACH_MARGIN = 0.15;

	/** How far short of the aperture plane each sight leg stops. */
	private static final double PLANE_GAP = 0.05;

	private DoorwaySight() {
	}

	/**
	 * The doorway a viewer sees a target through, and the squared travel distance along it.
	 */
	public record View(DoorwayLink link, double distanceSqr) {
		/**
		 * Where {@code (x, y, z)} appears through the doorway.
		 */
		public Vec3d apparent(final double x, final double y, final double z) {
			return link.apparent(new Vec3d(x, y, z));
		}
	}

	/**
	 * The viewer's {@link View} of the target: {@code null} when both share a level, the viewer is
	 * not on the server, or no doorway near the viewer leads to the target's dimension with both in
	 * front of their faces and within 32 blocks of them. Among candidates the shortest route wins.
	 */
	public static @Nullable View view(final Entity viewer, @Nullable final Entity target) {
		if (target == null) {
			return null;
		}
		final var from = viewer.level();
		final var level = target.level();
		// Identity comparison of levels: a target in the same level never gets a doorway view,
		// even if a doorway loops back.
		if (level == from || !(from instanceof final ServerLevel sl)) {
			return null;
		}

		final var links = MobDoorways.of(sl.getServer()).near(sl.dimension(), viewer.getX(), viewer.getZ());
		if (links.length == 0) {
			return null;
		}

		final ResourceKey<Level> dimension = level.dimension();
		final var stare = centre(viewer);
		final var quarry = centre(target);
		final var eye = Vec3d.of(viewer.position());
		final var prey = Vec3d.of(target.position());
		View best = null;

		for (var link : links) {
			final var far = link.far();
			if (!far.dimension().equals(dimension)) {
				continue;
			}

			final PortalFrame near = link.near().frame();
			final PortalFrame remote = link.far().frame();
			// Facing is tested with bounding-box centres, but the route length uses foot
			// positions.
			if (near.signedDistance(stare) > 0 && remote.signedDistance(quarry) > 0) {
				// Both sides must be within 32 blocks of their aperture.
				if (DoorwayGeometry.apertureDistance(near, stare) > 32.0
						|| DoorwayGeometry.apertureDistance(remote, quarry) > 32.0) {
					continue;
				}

				final var route = DoorwayGeometry.distanceSqr(link, eye, prey);
				// Strict less-than keeps the first doorway listed when two routes tie.
				if (best == null || route < best.distanceSqr()) {
					best = new View(link, route);
				}
			}
		}

		return best;
	}

	/** The given point as seen through the doorway ({@link #view} names its limits). */
	public static @Nullable Vec3d apparentPoint(
			final Entity viewer, final Entity target, final double x, final double y, final double z) {
		final var view = view(viewer, target);
		return view == null ? null : view.apparent(x, y, z);
	}

	/** Where {@code target}'s eye shows up through the doorway ({@link #view} names its limits). */
	public static @Nullable Vec3d apparentEye(final Entity viewer, final Entity target) {
		return apparentPoint(viewer, target, target.getX(), target.getEyeY(), target.getZ());
	}

	/**
	 * Squared distance to {@code target} through a doorway, or {@code own} when there is no view.
	 */
	public static double distanceSqr(final Entity viewer, final Entity target, final double own) {
		final var view = view(viewer, target);
		return view == null ? own : view.distanceSqr();
	}

	/**
	 * Whether {@code viewer} sees {@code target} at height {@code targetY} through a doorway: the
	 * line must pass through the near aperture, and both legs, the viewer's up to the plane and the
	 * target's side from the far plane, must be clear.
	 */
	public static boolean seesThrough(
			final LivingEntity viewer,
			final Entity target,
			final ClipContext.Block block,
			final ClipContext.Fluid fluid,
			final double targetY) {
		final var view = view(viewer, target);
		if (view == null) {
			return false;
		}
		final var eye = new Vec3d(viewer.getX(), viewer.getEyeY(), viewer.getZ());
		final var farPoint = new Vec3d(target.getX(), targetY, target.getZ());
		final var apparent = view.link().apparent(farPoint);
		final var distance = apparent.subtract(eye).length();
		// The near-zero bound keeps PLANE_GAP / distance from dividing by almost nothing.
		if (distance > SIGHT_LIMIT || distance < 1.0e-6) {
			return false;
		}

		final var crossing = DoorwayGeometry.through(view.link().near().frame(), eye, apparent, 0.0);
		if (crossing == null) {
			return false; // the portal is not between them
		}

		// Each leg stops just short of the aperture plane.
		final var through = eye.lerp(apparent, Math.max(0, crossing.t() - PLANE_GAP / distance));
		if (!clear(viewer.level(), viewer, eye, through, block, fluid)) {
			return false;
		}

		var emerge = view.link().toFar().mapPosition(crossing.point());
		final var leg = farPoint.subtract(emerge).length();
		// When the far point is within PLANE_GAP of the plane, the far leg starts exactly at the
		// mapped crossing.
		if (leg > PLANE_GAP) {
			emerge = emerge.lerp(farPoint, PLANE_GAP / leg);
		}

		// The viewer is still passed as the clip entity even though this leg runs in the target's
		// level.
		return clear(target.level(), viewer, emerge, farPoint, block, fluid);
	}

	/**
	 * Whether the line between the centres of {@code viewer} and {@code target} passes straight
	 * through the viewed doorway.
	 */
	public static boolean inView(final Entity viewer, final Entity target) {
		final var view = view(viewer, target);
		return view != null && DoorwayGeometry.straight(view.link(), centre(viewer), centre(target), 0.0);
	}

	/**
	 * {@code hitbox} as it appears through the doorway, if the line between the centres passes
	 * through the aperture within {@link #REACH_MARGIN}; otherwise {@code null}.
	 */
	public static @Nullable AABB apparentHitbox(final Mob mob, final LivingEntity target, final AABB hitbox) {
		final var view = view(mob, target);
		if (view == null) {
			return null;
		}

		final var link = view.link();
		return DoorwayGeometry.through(
						link.near().frame(), centre(mob), link.apparent(centre(target)), REACH_MARGIN)
				== null
				? null
				: mapBox(link, hitbox);
	}

	/** The bounds of {@code hitbox}'s eight corners carried through the doorway. */
	private static AABB mapBox(DoorwayLink link, AABB hitbox) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;

		// Bits 0, 1 and 2 of i pick min or max on x, y and z, covering all eight corners; a
		// rotated box ends up larger than the original.
		for (int i = 0; i < 8; i++) {
			final var mapped = link.apparent(new Vec3d(
					(i & 1) == 0 ? hitbox.minX : hitbox.maxX,
					(i & 2) == 0 ? hitbox.minY : hitbox.maxY,
					(i & 4) == 0 ? hitbox.minZ : hitbox.maxZ));
			minX = Math.min(minX, mapped.x());
			minY = Math.min(minY, mapped.y());
			minZ = Math.min(minZ, mapped.z());
			maxX = Math.max(maxX, mapped.x());
			maxY = Math.max(maxY, mapped.y());
			maxZ = Math.max(maxZ, mapped.z());
		}

		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/** Whether the straight line {@code from}→{@code to} is unobstructed in {@code level}. */
	private static boolean clear(
			final Level level,
			final Entity viewer,
			final Vec3d from,
			final Vec3d to,
			final ClipContext.Block block,
			final ClipContext.Fluid fluid) {
		if (from.subtract(to).lengthSquared() < 1.0e-10) {
			return true;
		}

		// A line through unloaded chunks counts as blocked.
		final int minX = Mth.floor(Math.min(from.x(), to.x()));
		final int minZ = Mth.floor(Math.min(from.z(), to.z()));
		final int maxX = Mth.floor(Math.max(from.x(), to.x()));
		final int maxZ = Mth.floor(Math.max(from.z(), to.z()));
		// Checks only the x/z rectangle spanned by the endpoints; any unloaded chunk in it fails
		// the line.
		if (!level.hasChunksAt(minX, minZ, maxX, maxZ)) {
			return false;
		}

		return level.clip(new ClipContext(from.toMinecraft(), to.toMinecraft(), block, fluid, viewer))
						.getType()
				== HitResult.Type.MISS;
	}

	/**
	 * The block just through the doorway toward {@code target}, or {@code null} without a view.
	 */
	public static @Nullable BlockPos pathGoal(final Mob mob, final Entity target) {
		final var view = view(mob, target);
		if (view == null) {
			return null;
		}
		final var at = DoorwayGeometry.throughPoint(view.link().near().frame(), walks(mob));
		return BlockPos.containing(at.x(), at.y(), at.z());
	}

	/**
	 * {@code goal} when both share a level, else the doorway path goal if there is one, else
	 * {@code goal}.
	 */
	public static BlockPos pathGoal(final Mob mob, final Entity target, final BlockPos goal) {
		if (target.level() == mob.level()) {
			return goal;
		}
		final var through = pathGoal(mob, target);
		return through == null ? goal : through;
	}

	/**
	 * The knockback source position as {@code victim} sees it: when the source is the attacker's
	 * own position in another dimension, its apparent position through the doorway.
	 */
	public static @Nullable Vec3 knockbackSource(
			final LivingEntity victim, final DamageSource cause, @Nullable final Vec3 source) {
		final var from = cause.getDirectEntity();
		// Only a source equal to the attacker's exact position is remapped; any other explicit
		// source is passed on unchanged.
		if (source != null && from != null && from.level() != victim.level() && source.equals(from.position())) {
			final var view = view(victim, from);
			return view == null ? source : view.link().apparent(Vec3d.of(source)).toMinecraft();
		}
		return source;
	}

	/**
	 * The knockback direction {@code (xd, zd)} carried across the doorway, keeping its strength.
	 * Null without a view or when the mapped push has no horizontal part.
	 */
	public static double @Nullable [] knockbackDirection(
			final LivingEntity attacker, final Entity target, final double xd, final double zd) {
		final var view = view(attacker, target);
		if (view == null) {
			return null;
		}

		// The push is negated before mapping and back after, so its direction turns with the
		// doorway's rotation; only x and z are kept.
		final var flung = view.link().toFar().mapLook(new Vec3d(-xd, 0, -zd));
		final var length = Math.sqrt(flung.x() * flung.x() + flung.z() * flung.z());
		if (length < 1.0e-6) {
			return null;
		}

		final var strength = Mth.length(xd, zd);
		// The result is rescaled to the original horizontal length, e.g. (3, 4) keeps strength 5
		// whatever the rotation.
		return new double[] {-flung.x() / length * strength, -flung.z() / length * strength};
	}

	/** Whether the mob navigates on the ground. */
	static boolean walks(final Mob mob) {
		return mob.getNavigation() instanceof GroundPathNavigation;
	}

	static Vec3d centre(final Entity entity) {
		return Vec3d.of(entity.getBoundingBox().getCenter());
	}
}

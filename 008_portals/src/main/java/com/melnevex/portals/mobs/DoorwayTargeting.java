package com.melnevex.portals.mobs;

import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.Vec3d;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Finds targets for a mob on the far side of nearby doorways.
 */
public final class DoorwayTargeting {
	private DoorwayTargeting() {
	}

	/**
	 * The entity of {@code type} beyond the doorways near {@code mob} that {@code conditions}
	 * accept and that is nearest by the route through a doorway.
	 */
	public static @Nullable LivingEntity nearest(
			final Mob mob, final Class<? extends LivingEntity> type, final TargetingConditions conditions) {
		if (!(mob.level() instanceof ServerLevel sl)) {
			return null;
		}

		final var links = MobDoorways.of(sl.getServer()).near(sl.dimension(), mob.getX(), mob.getZ());
		if (links.length == 0) {
			return null;
		}

		// Follow range, capped at 64 blocks.
		final double follow = Math.min(mob.getAttributeValue(Attributes.FOLLOW_RANGE), 64.0);
		final var stare = DoorwaySight.centre(mob);
		LivingEntity best = null;
		double bestDistance = Double.POSITIVE_INFINITY;

		for (var link : links) {
			final var near = link.near().frame();
			// Only doorways the mob stands in front of, within reach of the aperture.
			if (near.signedDistance(stare) > 0 && !(DoorwayGeometry.apertureDistance(near, stare) > Math.min(follow, 32.0))) {
				final var far = sl.getServer().getLevel(link.far().dimension());
				if (far == null) {
					continue;
				}

				// The search radius is what is left of the follow range after reaching the near
				// aperture; it may go negative or below zero search size when the aperture is near
				// the limit.
				final var air = box(link.far().frame()).inflate(Math.min(follow - DoorwayGeometry.apertureDistance(near, stare), 32.0));
				// Players are taken from the level's player list; other types by entity search.
				final List<? extends LivingEntity> enquiry = type == Player.class || type == ServerPlayer.class
						? far.players().stream().filter(candidate -> air.contains(candidate.position())).toList()
						: far.getEntitiesOfClass(type, air, candidate -> true);
				for (var candidate : enquiry) {
					if (!conditions.test(sl, mob, candidate)) {
						continue;
					}

					// Positive infinity as fallback means candidates without a doorway view can
					// never be chosen.
					final double route = DoorwaySight.distanceSqr(mob, candidate, Double.POSITIVE_INFINITY);
					if (route < bestDistance) {
						bestDistance = route;
						best = candidate;
					}
				}
			}
		}

		return best;
	}

	/** The bounding box of the frame's corners. */
	private static AABB box(final PortalFrame frame) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for (var corner : frame.corners()) {
			minX = Math.min(minX, corner.x());
			minY = Math.min(minY, corner.y());
			minZ = Math.min(minZ, corner.z());
			maxX = Math.max(maxX, corner.x());
			maxY = Math.max(maxY, corner.y());
			maxZ = Math.max(maxZ, corner.z());
		}

		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}
}

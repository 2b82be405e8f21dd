package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Copies entities that straddle a source portal's opening into the destination view, mapped across
 * the portal transform.
 */
public final class PortalEntitySplit {
	/** How far, in frame units, an entity may lie off the rectangle and still count as straddling. */
	private static final double APERTURE_MARGIN = 0.35;

	private PortalEntitySplit() {
	}

	/**
	 * Adds the renderable entities standing in {@code source}'s opening to the destination's queue, on
	 * the destination side of the plane.
	 *
	 * @return how many entities were relocated
	 */
	public static int appendStraddling(PortalWorldRuntime.Context sourceContext, PortalView destination,
		PortalEndpoint source, PortalTransform transform, float partialTick) {
		PortalFrame frame = source.frame();
		List<EntityRenderState> states = destination.renderState().entityRenderStates;
		Minecraft minecraft = Minecraft.getInstance();
		EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
		Vec3 camera = destination.renderState().cameraRenderState.pos;
		int added = 0;
		// Entities come from the source level, while positions, light and camera distance below
		// use the destination.
		for (Entity entity : sourceContext.level.entitiesForRendering()) {
			if (!straddles(frame, entity.getBoundingBox())) {
				continue;
			}
			boolean sleeping = entity instanceof LivingEntity living && living.isSleeping();
			// The reference check also covers a player object that is not a LocalPlayer subclass.
			boolean localPlayer = entity instanceof LocalPlayer || entity == minecraft.player;
			if (!PortalEntitySplit.copyIntoView(localPlayer, sleeping)) {
				continue;
			}
			EntityRenderState state;
			// Any failure while extracting one entity is logged and that entity skipped, so one
			// bad renderer cannot end the whole pass.
			try {
				state = dispatcher.extractEntity(entity, partialTick);
			} catch (Throwable failure) {
				MelneVexPortals.LOGGER.warn("Could not extract a portal-split entity", failure);
				continue;
			}
			if (state == null) {
				continue;
			}
			// The state is freshly extracted for this view, so rewriting its fields in place does
			// not touch the source world's render.
			PortalEntitySplit.rewrite(state, transform, destination.level(), camera);
			states.add(state);
			added++;
		}
		return added;
	}

	/** Whether an entity belongs in the view's queue: the local player only while sleeping. */
	static boolean copyIntoView(boolean localPlayer, boolean sleeping) {
		// Only an awake local player is left out; every other entity, the sleeping local player
		// included, is copied.
		return !localPlayer || sleeping;
	}

	/** Whether any part of the box lies within the opening: on the plane, and on the rectangle. */
	public static boolean straddles(PortalFrame frame, AABB box) {
		double nearest = Double.MAX_VALUE;
		double furthest = -Double.MAX_VALUE;
		double minU = Double.MAX_VALUE;
		double maxU = -Double.MAX_VALUE;
		double minV = Double.MAX_VALUE;
		double maxV = -Double.MAX_VALUE;
		// Bits 0, 1 and 2 of the corner index choose min or max on x, y and z, which visits all
		// eight box corners.
		for (int corner = 0; corner < 8; corner++) {
			Vec3d local = frame.localOf(new Vec3d((corner & 1) == 0 ? box.minX : box.maxX,
				(corner & 2) == 0 ? box.minY : box.maxY, (corner & 4) == 0 ? box.minZ : box.maxZ));
			nearest = Math.min(nearest, local.z());
			furthest = Math.max(furthest, local.z());
			minU = Math.min(minU, local.x());
			maxU = Math.max(maxU, local.x());
			minV = Math.min(minV, local.y());
			maxV = Math.max(maxV, local.y());
		}
		// Local z is the distance from the plane; the box straddles only if its corners lie on
		// both sides or touch it. A box at z from 0.2 to 1.4 is rejected.
		if (nearest > 0.0 || furthest < 0.0) {
			return false;
		}
		// The opening spans 0..1 on u and v; the margin widens that to -0.35..1.35, so a box
		// reaching u = -0.3 still counts.
		return maxU >= -APERTURE_MARGIN && minU <= 1.0 + APERTURE_MARGIN
			&& maxV >= -APERTURE_MARGIN && minV <= 1.0 + APERTURE_MARGIN;
	}

	/**
	 * Maps a freshly extracted state into the destination's space, relights it there, and drops its
	 * name tags, shadows, outline and leashes.
	 */
	private static void rewrite(EntityRenderState state, PortalTransform transform, ClientLevel destinationLevel, Vec3 camera) {
		Vec3d mapped = transform.mapPosition(new Vec3d(state.x, state.y, state.z));
		state.x = mapped.x();
		state.y = mapped.y();
		state.z = mapped.z();
		if (state instanceof LivingEntityRenderState living) {
			// The source body yaw is saved first because mapPitch needs it after bodyRot has been
			// overwritten.
			float sourceBodyRot = living.bodyRot;
			living.bodyRot = transform.mapYaw(sourceBodyRot);
			living.xRot = transform.mapPitch(sourceBodyRot, living.xRot);
		}
		// Light is sampled at eye height in the destination level, so the copy is lit by the place
		// it appears in and not the place it came from.
		BlockPos probe = BlockPos.containing(mapped.x(), mapped.y() + state.eyeHeight, mapped.z());
		state.lightCoords = LightCoordsUtil.pack(destinationLevel.getBrightness(LightLayer.BLOCK, probe),
			destinationLevel.getBrightness(LightLayer.SKY, probe));
		state.outlineColor = 0;
		state.shadowPieces.clear();
		state.shadowRadius = 0.0F;
		state.nameTag = null;
		state.scoreText = null;
		state.nameTagAttachment = null;
		state.leashStates = null;
		// Recomputed from the mapped position for the destination camera, for any ordering by
		// distance.
		state.distanceToCameraSq = camera.distanceToSqr(mapped.x(), mapped.y(), mapped.z());
	}
}

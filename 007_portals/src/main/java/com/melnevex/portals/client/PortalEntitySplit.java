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
 * Renders entities that straddle a source portal's plane in the destination view, by extracting
 * their render state and transforming it through the portal.
 *
 * <p>The test is purely spatial and does not depend on the camera or the frustum.</p>
 */
public final class PortalEntitySplit {

    /** How far outside the unit aperture, in frame-local units, a box may reach and still count. */
    private static final double APERTURE_MARGIN = 0.35;

    private PortalEntitySplit() {
    }

    /**
     * Append the entities of {@code sourceContext} that straddle the source frame to the render
     * states of {@code destination}, mapped through {@code transform}.
     *
     * @return how many render states were added
     */
    public static int appendStraddling(
            PortalWorldRuntime.Context sourceContext,
            PortalView destination,
            PortalEndpoint source,
            PortalTransform transform,
            float partialTick
    ) {
        PortalFrame frame = source.frame();
        List<EntityRenderState> states = destination.renderState().entityRenderStates;
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        Vec3 camera = destination.renderState().cameraRenderState.pos;

        int added = 0;
        for (Entity entity : sourceContext.level.entitiesForRendering()) {
            // Spatial test only; entities far from the camera are still copied when they straddle
            // the plane.
            if (!straddles(frame, entity.getBoundingBox())) {
                continue;
            }

            boolean sleeping = entity instanceof LivingEntity living && living.isSleeping();
            boolean localPlayer = entity instanceof LocalPlayer
                    || entity == minecraft.player;
            if (!copyIntoView(localPlayer, sleeping)) {
                continue;
            }

            EntityRenderState state;
            // One entity's renderer failing skips that entity and does not abort the whole view.
            try {
                state = dispatcher.extractEntity(entity, partialTick);
            } catch (Throwable throwable) {
                MelneVexPortals.LOGGER.warn("Could not extract a portal-split entity", throwable);
                continue;
            }
            if (state == null) {
                continue;
            }

            rewrite(state, transform, destination.level(), camera);
            states.add(state);
            added++;
        }
        return added;
    }

    /**
     * Every entity is copied into the view except the local player, who is copied only while
     * sleeping.
     */
    static boolean copyIntoView(boolean localPlayer, boolean sleeping) {
        // Otherwise the local player would appear in the view of their own portal. A sleeping
        // player is copied.
        return !localPlayer || sleeping;
    }

    /**
     * Whether a bounding box crosses the frame's plane (its local z range contains zero) and
     * overlaps the unit aperture widened by {@link #APERTURE_MARGIN} on every side.
     */
    public static boolean straddles(PortalFrame frame, AABB box) {
        double nearest = Double.MAX_VALUE;
        double furthest = -Double.MAX_VALUE;
        double minU = Double.MAX_VALUE;
        double maxU = -Double.MAX_VALUE;
        double minV = Double.MAX_VALUE;
        double maxV = -Double.MAX_VALUE;
        // Bits 0, 1 and 2 of corner pick min or max on x, y and z, covering all eight box corners.
        for (int corner = 0; corner < 8; corner++) {
            Vec3d local = frame.localOf(new Vec3d(
                    (corner & 1) == 0 ? box.minX : box.maxX,
                    (corner & 2) == 0 ? box.minY : box.maxY,
                    (corner & 4) == 0 ? box.minZ : box.maxZ
            ));
            nearest = Math.min(nearest, local.z());
            furthest = Math.max(furthest, local.z());
            minU = Math.min(minU, local.x());
            maxU = Math.max(maxU, local.x());
            minV = Math.min(minV, local.y());
            maxV = Math.max(maxV, local.y());
        }
        // A box touching the plane exactly, with nearest or furthest equal to 0, still counts as
        // straddling.
        if (nearest > 0.0 || furthest < 0.0) {
            return false;
        }
        // Example: with a margin of 0.35, a box spanning u from 1.2 to 1.5 overlaps, because 1.2
        // is at most 1.35.
        return maxU >= -APERTURE_MARGIN
                && minU <= 1.0 + APERTURE_MARGIN
                && maxV >= -APERTURE_MARGIN
                && minV <= 1.0 + APERTURE_MARGIN;
    }

    /**
     * Moves the extracted state into destination space, maps its rotation, samples light in the
     * destination level at eye height, and clears outline, shadow, name tag, score and leash state.
     */
    private static void rewrite(
            EntityRenderState state,
            PortalTransform transform,
            ClientLevel destinationLevel,
            Vec3 camera
    ) {
        Vec3d mapped = transform.mapPosition(new Vec3d(state.x, state.y, state.z));
        state.x = mapped.x();
        state.y = mapped.y();
        state.z = mapped.z();

        if (state instanceof LivingEntityRenderState living) {
            // The source body yaw is saved first because mapPitch needs the yaw from before the
            // mapping.
            float sourceBodyRot = living.bodyRot;
            living.bodyRot = transform.mapYaw(sourceBodyRot);
            living.xRot = transform.mapPitch(sourceBodyRot, living.xRot);
        }

        // Light is sampled where the entity appears in the destination level, not where it stands
        // in the source.
        BlockPos probe = BlockPos.containing(mapped.x(), mapped.y() + state.eyeHeight, mapped.z());
        state.lightCoords = LightCoordsUtil.pack(
                destinationLevel.getBrightness(LightLayer.BLOCK, probe),
                destinationLevel.getBrightness(LightLayer.SKY, probe)
        );

        // Outline, shadow, name tag, score and leash are cleared because they were computed in
        // source space.
        state.outlineColor = 0;
        state.shadowPieces.clear();
        state.shadowRadius = 0.0F;
        state.nameTag = null;
        state.scoreText = null;
        state.nameTagAttachment = null;
        state.leashStates = null;
        state.distanceToCameraSq = camera.distanceToSqr(mapped.x(), mapped.y(), mapped.z());
    }
}

/*
 * Draws the rope of a zip-line anchor block entity as a lit tube running toward its partner
 * anchor. Each frame, extractRenderState runs first. It stores the partner's tie point relative to
 * this block, plus one light sample per block of rope length, in a reusable State. submit then
 * queues a tube from a fixed point inside the block to that tie. Only anchors whose upper() is
 * true draw a rope, while culling checks both ends so a long rope stays visible when only its far
 * end is near the camera.
 */
package com.melnevex.tech.travel.zipline.client;

import com.melnevex.tech.travel.client.TravelRopes;
import com.melnevex.tech.travel.zipline.ZipAnchorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class ZipLineRenderer implements BlockEntityRenderer<ZipAnchorBlockEntity, ZipLineRenderer.State> {

    public static final class State extends BlockEntityRenderState {
        /** Partner tie, relative to this anchor; {@code null} when no rope is drawn from this anchor. */
        public @Nullable Vec3 to;
        /**
         * Light samples along the rope, one per point; the array is reallocated only when the
         * point count changes and is otherwise reused across frames.
         */
        public int[] light = new int[0];
    }

    public ZipLineRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(ZipAnchorBlockEntity anchor, State state, float partial, Vec3 camera,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(anchor, state, partial, camera, crumbling);
        BlockPos offset = anchor.partnerOffset();
        // Clearing to makes submit draw nothing; the light array is left as it was.
        if (!anchor.upper() || offset == null || anchor.getLevel() == null) {
            state.to = null;
            return;
        }
        Vec3 from = ZipAnchorBlockEntity.tie(anchor.getBlockPos());
        // The far end is this anchor's tie shifted by the whole-block partner offset, in world
        // coordinates.
        Vec3 to = from.add(Vec3.atLowerCornerOf(offset));
        // Stored relative to the block's lower corner, the origin the pose stack is at when submit
        // runs.
        state.to = to.subtract(Vec3.atLowerCornerOf(anchor.getBlockPos()));
        // One sample per started block of length: a rope 7.2 blocks long gets ceil(7.2) = 8
        // points.
        int points = (int) Math.ceil(from.distanceTo(to));
        if (state.light.length != points) state.light = new int[points];
        int[] light = TravelRopes.light(anchor.getLevel(), from, to, points);
        // Copies exactly points entries, so the array returned by TravelRopes.light must hold at
        // least that many.
        System.arraycopy(light, 0, state.light, 0, points);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector queue, CameraRenderState camera) {
        if (state.to == null) return;
        Vec3 a = new Vec3(0.5, 0.75, 0.5);
        Vec3 b = state.to;
        queue.submitCustomGeometry(poseStack, RenderTypes.entityCutout(TravelRopes.ROPE),
                (pose, buffer) -> TravelRopes.tube(pose, buffer, a, b, 0.035f, state.light));
    }

    public boolean shouldRenderOffScreen() { return true; }

    /**
     * Radius in blocks that shouldRender checks against both rope ends.
     */
    public int getViewDistance() { return 160; }

    @Override
    public boolean shouldRender(ZipAnchorBlockEntity anchor, Vec3 camera) {
        BlockPos offset = anchor.partnerOffset();
        if (offset == null) return false;
        Vec3 a = Vec3.atCenterOf(anchor.getBlockPos());
        Vec3 b = a.add(Vec3.atLowerCornerOf(offset));
        // Either end being in range is enough: an anchor 200 blocks away whose partner is 20
        // blocks away still draws.
        return a.closerThan(camera, getViewDistance()) || b.closerThan(camera, getViewDistance());
    }

    @Override
    public AABB getRenderBoundingBox(ZipAnchorBlockEntity anchor) {
        BlockPos offset = anchor.partnerOffset();
        AABB self = new AABB(anchor.getBlockPos());
        // Without a partner the box is just the anchor block; otherwise it spans both anchor
        // blocks and so the straight rope between them.
        return offset == null ? self : self.minmax(new AABB(anchor.getBlockPos().offset(offset)));
    }
}

/*
 * Renders a zip-line trolley entity as a fixed block model turned to face its direction of travel.
 * extractRenderState resolves the trolley part's model and converts the entity's direction vector
 * into yaw and pitch in degrees. submit then rotates by those angles about the entity origin. It
 * offsets the model so the block-local point (0.5, 0.75, 0.5) sits on that origin. The renderer
 * casts no shadow.
 */
package com.melnevex.tech.travel.zipline.client;

import com.melnevex.tech.travel.lift.LiftCarPartBlock;
import com.melnevex.tech.travel.lift.LiftContent;
import com.melnevex.tech.travel.zipline.ZipTrolley;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

public final class ZipTrolleyRenderer extends EntityRenderer<ZipTrolley, ZipTrolleyRenderer.State> {

    /**
     * One display context shared by every model update this renderer performs.
     */
    private static final BlockDisplayContext CONTEXT = BlockDisplayContext.create();

    public static final class State extends EntityRenderState {
        public final BlockModelRenderState model = new BlockModelRenderState();
        public float yaw;
        public float pitch;
    }

    private final BlockModelResolver models;

    public ZipTrolleyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.models = ctx.getBlockModelResolver();
        // A zero radius turns off the ground shadow under the trolley.
        this.shadowRadius = 0f;
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(ZipTrolley zip, State state, float partial) {
        super.extractRenderState(zip, state, partial);
        models.update(state.model, LiftContent.CAR_PART.get()
                .part(LiftCarPartBlock.Part.ZIP_TROLLEY), CONTEXT);
        Vec3 d = zip.dir();
        // Yaw from the horizontal direction: moving along +Z gives atan2(0, 1) = 0°, moving along
        // +X gives atan2(-1, 0) = -90°.
        state.yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Clamped because asin returns NaN outside [-1, 1], which a slightly non-unit vector could
        // reach; descending gives positive pitch, e.g. d.y = -0.5 gives 30°.
        state.pitch = (float) Math.toDegrees(Math.asin(Math.clamp(-d.y, -1d, 1d)));
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector submit, CameraRenderState camera) {
        super.submit(state, pose, submit, camera);
        // The trolley runs along its own direction of travel.
        pose.pushPose();
        // The yaw sign is flipped back here; pitch is applied after yaw, so it tilts the model
        // about its own already-turned sideways axis.
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.rotateDegrees(Axis.XP, state.pitch);
        // Puts the block-local point (0.5, 0.75, 0.5), the same point the rope tube starts from in
        // ZipLineRenderer, on the rotation origin.
        pose.translate(-0.5, -0.75, -0.5);
        state.model.submit(pose, submit, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();
    }

}

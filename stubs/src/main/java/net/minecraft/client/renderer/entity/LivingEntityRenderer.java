// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what this project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity with a model; fills the living parts of the render state. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected M model;

    /**
     * Ignores shadowRadius, which the game stores.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Raw yaws: the game interpolates them by partialTick and wraps the head-body difference.
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.yHeadRot - entity.yBodyRot;
        state.xRot = entity.getXRot(partialTick);
        state.isBaby = entity.isBaby();
        state.ageScale = entity.isBaby() ? 0.5F : 1.0F;
        state.isCrouching = entity.isShiftKeyDown();
        state.hasRedOverlay = entity.hurtTime > 0;
    }
}

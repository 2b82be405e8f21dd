/*
 * Renders a mob with two baked bodies, adult and baby, and chooses between them each frame by age.
 * The public constructor bakes both layers from CreatureLayers through one model factory.
 * extractRenderState copies the mob's action, sitting, collar, aggression, swing, ground and water
 * state into a CreatureRenderState, and submit uses that state to pick the body before the base
 * renderer draws it. The texture path is fixed once, from the creature's id.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.creature.Acting;
import com.melnevex.adventure.creature.Collared;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.CreatureAction;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

/**
 * Draws a creature with its model: the adult or the baby body, posed from a
 * {@link CreatureRenderState}, with the texture {@code textures/entity/<id>.png}.
 */
public class CreatureRenderer<T extends Mob> extends MobRenderer<T, CreatureRenderState, CreatureModel> {

    private final CreatureModel adult;
    private final CreatureModel baby;
    private final Identifier texture;

    public CreatureRenderer(EntityRendererProvider.Context context, Creature<T> creature,
            Function<ModelPart, CreatureModel> models) {
        // One factory builds both bodies from separately baked layers; the adult argument is
        // evaluated first.
        this(context, creature, models.apply(context.bakeLayer(CreatureLayers.adult(creature))),
                models.apply(context.bakeLayer(CreatureLayers.baby(creature))));
    }

    private CreatureRenderer(EntityRendererProvider.Context context, Creature<T> creature,
            CreatureModel adult, CreatureModel baby) {
        // The shadow is half the creature's width.
        super(context, adult, creature.type().getWidth() * 0.5F);
        this.adult = adult;
        this.baby = baby;
        this.texture = Identifier.fromNamespaceAndPath("melnevex_adventure",
                "textures/entity/" + creature.id() + ".png");
    }

    @Override
    public CreatureRenderState createRenderState() {
        return new CreatureRenderState();
    }

    @Override
    public void extractRenderState(T mob, CreatureRenderState state, float partialTick) {
        super.extractRenderState(mob, state, partialTick);
        // A mob that is not Acting poses as NONE, and one that is not Collared gets a null colour,
        // so any Mob subtype can use this renderer.
        state.action = mob instanceof Acting acting ? acting.action() : CreatureAction.NONE;
        state.isSitting = mob instanceof TamableAnimal tame && tame.isInSittingPose();
        state.collarColor = mob instanceof Collared collared ? collared.collarColor() : null;
        state.isAggressive = mob.isAggressive();
        state.attackTime = mob.getAttackAnim(partialTick);
        // This only checks for ground contact, so a mob that is falling or floating in water also
        // counts as airborne.
        state.airborne = !mob.onGround();
        state.swimming = mob.isInWater();
        state.swimPitch = mob.getXRot(partialTick);
    }

    @Override
    public void submit(CreatureRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        // The body drawn this frame follows the creature's age.
        this.model = state.isBaby ? baby : adult;
        super.submit(state, poseStack, collector, camera);
    }

    @Override
    public Identifier getTextureLocation(CreatureRenderState state) {
        return texture;
    }
}

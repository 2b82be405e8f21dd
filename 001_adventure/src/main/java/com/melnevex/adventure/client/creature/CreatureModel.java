package com.melnevex.adventure.client.creature;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * The model of a creature, baked from its geometry. Bones are found by name anywhere in the tree;
 * a bone the geometry lacks is an empty part, so a model never fails on missing art. The base
 * turns the head to where the creature looks and swings the legs as it walks; subclasses add
 * their own poses in {@link #pose}.
 */
public class CreatureModel extends EntityModel<CreatureRenderState> {

    private final Function<String, ModelPart> lookup;
    protected final ModelPart head;
    protected final ModelPart[] legs;

    public CreatureModel(ModelPart root) {
        super(root);
        // The lookup is built once, so bone() finds parts at any depth in the tree.
        this.lookup = root.createPartLookup();
        this.head = bone("head");
        this.legs = new ModelPart[] {bone("leg_front_left"), bone("leg_front_right"),
                bone("leg_hind_left"), bone("leg_hind_right")};
    }

    /** The bone called {@code name}, or an empty part when the geometry has none. */
    protected ModelPart bone(String name) {
        ModelPart part = lookup.apply(name);
        // Each missing bone gets a fresh part with no cubes and no children, so poses written to
        // it draw nothing.
        return part != null ? part : new ModelPart(List.of(), Map.of());
    }

    @Override
    public void setupAnim(CreatureRenderState state) {
        // The parent resets every part to its rest pose first. The relative offsets below and in
        // pose() build on that rest pose.
        super.setupAnim(state);
        head.yRot = state.yRot * Mth.DEG_TO_RAD;
        head.xRot = state.xRot * Mth.DEG_TO_RAD;
        // Diagonal legs swing together, the way four-legged walkers step.
        float swing = state.walkAnimationPos * 0.6662F;
        // Reach scales with walking speed, so a creature standing still (speed 0) keeps its legs
        // straight.
        float reach = 1.4F * state.walkAnimationSpeed;
        for (int i = 0; i < legs.length; i++) {
            // Legs 0 and 3 (front left, hind right) share one phase. Legs 1 and 2 run half a cycle
            // (PI) behind.
            boolean even = i == 0 || i == 3;
            legs[i].xRot = Mth.cos(swing + (even ? 0 : Mth.PI)) * reach;
        }
        // Runs last, so a subclass's poses override the head turn and leg swing.
        pose(state);
    }

    /** The creature's own poses, after the base has turned the head and swung the legs. */
    protected void pose(CreatureRenderState state) {
    }
}

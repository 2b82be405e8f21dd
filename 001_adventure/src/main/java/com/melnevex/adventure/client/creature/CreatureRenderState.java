package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.item.DyeColor;

import org.jspecify.annotations.Nullable;

/** What a creature model needs to pose one creature for one frame. */
public class CreatureRenderState extends LivingEntityRenderState {
    /** What it is doing. */
    public CreatureAction action = CreatureAction.NONE;
    /** Sitting, for tame creatures. */
    public boolean isSitting;
    /** Its collar colour, or null without one. */
    public @Nullable DyeColor collarColor;
    /** Whether it is out to attack. */
    public boolean isAggressive;
    /** How far through its swing it is, from 0 to 1. */
    public float attackTime;
    /** Off the ground: leaping or flying. */
    public boolean airborne;
    /** In water. */
    public boolean swimming;
    /** Body pitch while swimming, in degrees. */
    public float swimPitch;
}

/*
 * Exposes AbstractSchoolingFish's private leader field through a Mixin accessor for reading; the
 * returned fish may be null.
 */
package com.melnevex.portals.mixin.mobs;

import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractSchoolingFish.class)
public interface SchoolingFishLeaderAccess {

    @Accessor("leader")
    @Nullable AbstractSchoolingFish melnevex$leader();
}

/*
 * Lets outside code use private ServerExplosion members by casting an explosion to this interface.
 * Mixin generates each method body.
 */
package com.melnevex.portals.mixin.plane;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the {@code ServerExplosion} block interaction, fire creation, damage calculator and fire flag. */
@Mixin(ServerExplosion.class)
public interface ServerExplosionAccess {

    /**
     * Runs the explosion's block handling on a position list supplied by the caller, rather than
     * the list the explosion computed itself.
     */
    @Invoker("interactWithBlocks")
    void melnevex$interactWithBlocks(List<BlockPos> positions);

    @Invoker("createFire")
    void melnevex$createFire(List<BlockPos> positions);

    @Accessor("damageCalculator")
    ExplosionDamageCalculator melnevex$damageCalculator();

    /**
     * A plain getter for the explosion's fire flag. It can be checked before calling createFire.
     */
    @Accessor("fire")
    boolean melnevex$fire();
}

/*
 * Exposes ServerLevel's private findLightningRod through an invoker so other code can look for a
 * rod near a position.
 */
package com.melnevex.environment.mixin.weather;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for the vanilla lightning rod search.
 */
@Mixin(ServerLevel.class)
public interface ServerLevelWeatherAccess {
    @Invoker("findLightningRod")
    Optional<BlockPos> melnevex$findLightningRod(BlockPos pos);
}

/*
 * When the generator's biome source is a PlanetBiomeSource, supplies the ring positions for
 * concentric ring placements from PlanetStrongholds.place, using the planet model, the ring seed
 * and the placement's count. Other biome sources, and placements with a count of zero, fall
 * through to the vanilla algorithm.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.dim.planet.PlanetBiomeSource;
import com.melnevex.portals.dim.planet.PlanetStrongholds;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Concentric-ring placements (strongholds) on a planet are computed by PlanetStrongholds from the planet model instead of
// the vanilla ring algorithm.
@Mixin(ChunkGeneratorStructureState.class)
public abstract class PlanetRingsMixin {
    /**
     * The biome source decides whether this generator is a planet.
     */
    @Shadow @Final private BiomeSource biomeSource;
    /**
     * Passed to PlanetStrongholds as its seed, so the same world seed yields the same planet ring
     * positions.
     */
    @Shadow @Final private long concentricRingsSeed;

    @Inject(method = "generateRingPositions", at = @At("HEAD"), cancellable = true)
    private void melnevex$planetRings(Holder<StructureSet> structureSet,
                                      ConcentricRingsStructurePlacement placement,
                                      CallbackInfoReturnable<CompletableFuture<List<ChunkPos>>> cir) {
        // A zero count goes to vanilla, so PlanetStrongholds is only asked for one or more
        // positions.
        if (!(this.biomeSource instanceof PlanetBiomeSource planet) || placement.count() == 0) {
            return;
        }
        // Setting the return value skips vanilla's body; the work runs on the background executor,
        // and callers get a future just as they would from vanilla.
        cir.setReturnValue(CompletableFuture.supplyAsync(
                () -> PlanetStrongholds.place(planet.model(), this.concentricRingsSeed, placement.count()),
                Util.backgroundExecutor()));
    }
}

package com.melnevex.portals.dim.planet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The planets' own world features: the deep ore bodies of tall planets ({@link DeepDeposits}),
 * registered as the feature {@code melnevex_portals:deep_deposits} and placed by the planet
 * generator as it decorates each chunk.
 */
public final class PlanetFeatures {

    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "melnevex_portals");

    /** Ore bodies reaching into the chunk, on tall planets; elsewhere it places nothing. */
    public static final DeferredHolder<Feature<?>, DeepDepositsFeature> DEEP_DEPOSITS =
            FEATURES.register("deep_deposits", DeepDepositsFeature::new);

    private PlanetFeatures() {
    }

    public static void register(IEventBus modBus) {
        FEATURES.register(modBus);
    }

    /** Writes every deposit that reaches into the chunk; true when any ore was placed. */
    static boolean placeDeposits(DeepDeposits deposits, ChunkAccess chunk) {
        // The chunk's block columns run from minX and minZ to minX + 15 and minZ + 15. These
        // bounds clip each deposit's box, so nothing outside this chunk is ever written.
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY();
        // maxY is inclusive. For example, minY -64 and height 384 give maxY 319.
        int maxY = minY + chunk.getHeight() - 1;
        // One cursor is reused for every read and write, so no position is allocated per block.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean placed = false;
        // A deposit that spans several chunks gets written piece by piece, one clipped part per
        // chunk.
        for (DeepDeposits.Deposit d : deposits.near(chunk.getPos().x(), chunk.getPos().z())) {
            // Deposits that fail meetsHeights for this chunk's height range are skipped before any
            // block is read.
            if (!d.meetsHeights(minY, maxY)) {
                continue;
            }
            for (int x = Math.max(minX, d.x() - d.rx()); x <= Math.min(minX + 15, d.x() + d.rx()); x++) {
                for (int z = Math.max(minZ, d.z() - d.rz()); z <= Math.min(minZ + 15, d.z() + d.rz()); z++) {
                    for (int y = Math.max(minY, d.y() - d.ry()); y <= Math.min(maxY, d.y() + d.ry()); y++) {
                        BlockState host = chunk.getBlockState(cursor.set(x, y, z));
                        // Ore replaces rock only: air and water stay.
                        if (host.isAir() || host.getBlock() == Blocks.WATER) {
                            continue;
                        }
                        // A null ore leaves the host block as it was.
                        BlockState ore = deposits.oreAt(d, x, y, z, host);
                        if (ore != null) {
                            chunk.setBlockState(cursor, ore);
                            placed = true;
                        }
                    }
                }
            }
        }
        return placed;
    }

    /** The deep deposits as a world feature, for placement through the feature pipeline. */
    public static final class DeepDepositsFeature extends Feature<NoneFeatureConfiguration> {
        DeepDepositsFeature() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            // Only a planet generator with a tall model places deposits. Any other generator
            // places nothing and reports false.
            if (!(context.chunkGenerator() instanceof PlanetChunkGenerator planet) || !planet.model().isTall()) {
                return false;
            }
            // The deposits are rebuilt from the model on each placement. The chunk written is the
            // one holding the placement origin.
            return placeDeposits(new DeepDeposits(planet.model()), context.level().getChunk(context.origin()));
        }
    }
}

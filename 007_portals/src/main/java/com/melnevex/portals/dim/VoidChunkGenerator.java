/*
 * Generates a dimension whose only blocks are bedrock layers at the bottom of each chunk, under
 * one fixed biome. The layer count comes from the codec's layer_thickness field or the constructor
 * and is clamped to 0..64. That count drives buildTerrain, getBaseHeight, getBaseColumn and
 * getSpawnHeight alike, so placed blocks, predicted heights and spawn height agree.
 * RuntimeLevelFactory builds it through of, with one layer and the void biome. No structures,
 * decoration or natural mobs are produced.
 */
package com.melnevex.portals.dim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.jspecify.annotations.Nullable;

/**
 * A void generator that lays a configurable number of bedrock layers at the
 * bottom of every chunk and nothing else. With zero layers the dimension is
 * empty and players fall out downward.
 *
 * <p>{@code getSpawnHeight} reports the top of the configured floor, using at
 * least one layer.
 */
public final class VoidChunkGenerator extends ChunkGenerator {
    public static final int MAX_LAYER_THICKNESS = 64;
    public static final int DEFAULT_LAYER_THICKNESS = 1;

    /**
     * In serialized form the biome is not written; on decode it is fetched from the registry as
     * the void biome. layer_thickness may be omitted, reading as 1, and values outside 0..64 fail
     * decoding.
     */
    public static final MapCodec<VoidChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            RegistryOps.retrieveElement(Biomes.THE_VOID),
            Codec.intRange(0, MAX_LAYER_THICKNESS)
                    .optionalFieldOf("layer_thickness", DEFAULT_LAYER_THICKNESS)
                    .forGetter(VoidChunkGenerator::layerThickness))
            .apply(instance, VoidChunkGenerator::new));

    private static final BlockState FLOOR = Blocks.BEDROCK.defaultBlockState();
    private static final int REPORTED_MIN_Y = 0;
    private static final int REPORTED_GEN_DEPTH = 384;

    private final Holder.Reference<Biome> biome;
    private final int layerThickness;

    public VoidChunkGenerator(Holder.Reference<Biome> biome, int layerThickness) {
        super(new FixedBiomeSource(biome));
        this.biome = biome;
        // Direct construction clamps instead of failing: 100 becomes 64 and -3 becomes 0.
        this.layerThickness = Mth.clamp(layerThickness, 0, MAX_LAYER_THICKNESS);
    }

    public static VoidChunkGenerator of(Holder.Reference<Biome> biome) {
        return new VoidChunkGenerator(biome, DEFAULT_LAYER_THICKNESS);
    }

    public int layerThickness() {
        return layerThickness;
    }

    public Holder.Reference<Biome> biome() {
        return biome;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets,
            RandomState randomState,
            long levelSeed) {
        // Placement state is built the way flat worlds build it, but with an empty stream of
        // structure sets, so no structures are ever placed.
        return ChunkGeneratorStructureState.createForFlat(
                randomState, levelSeed, this.getOrigin(randomState), this.biomeSource, Stream.empty());
    }

    @Override
    public void applyBiomeDecoration(
            WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // Nothing to decorate: the floor layers come from buildTerrain.
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(
            ChunkAccess chunk,
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            BiomeManager biomeManager,
            @Nullable WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes) {
        if (layerThickness > 0) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // The worldgen heightmaps are updated alongside each block so later generation stages
            // see the floor as the surface.
            Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
            Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
            // Capped by the chunk height so a thick floor cannot run past the chunk's top.
            // Example: with min Y -64 and three layers, y = -64, -63 and -62 are filled across all
            // 256 columns.
            int layers = Math.min(layerThickness, chunk.getHeight());
            for (int layer = 0; layer < layers; layer++) {
                int y = chunk.getMinY() + layer;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        chunk.setBlockState(cursor.set(x, y, z), FLOOR);
                        oceanFloor.update(x, y, z, FLOOR);
                        worldSurface.update(x, y, z, FLOOR);
                    }
                }
            }
        }
        // All work is done synchronously, so the future is already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(
            int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Returns the first Y above the floor for heightmap types that count bedrock as opaque,
        // and the bottom otherwise; with min Y -64 and one layer that is -63. With zero layers
        // every type gets the bottom.
        int layers = Math.min(layerThickness, heightAccessor.getHeight());
        if (layers > 0 && type.isOpaque().test(FLOOR)) {
            return heightAccessor.getMinY() + layers;
        }
        return heightAccessor.getMinY();
    }

    @Override
    public NoiseColumn getBaseColumn(
            int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Index 0 of the column is the accessor's min Y, so the first entries, one per layer, are
        // bedrock and the rest air.
        BlockState[] column = new BlockState[heightAccessor.getHeight()];
        int layers = Math.min(layerThickness, column.length);
        for (int i = 0; i < column.length; i++) {
            column[i] = i < layers ? FLOOR : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(heightAccessor.getMinY(), column);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        // Clamped to at least one layer, so a zero-layer void still reports one block above the
        // bottom as spawn height.
        int layers = Mth.clamp(layerThickness, 1, heightAccessor.getHeight());
        return heightAccessor.getMinY() + layers;
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
        // No natural mobs are spawned in the void.
    }

    @Override
    public void addDebugScreenInfo(
            List<String> result, RandomState randomState, BlockPos feetPos, SamplerContext samplerContext) {
        // Shown on the debug screen so the floor thickness can be checked in game.
        result.add("Hard Hoof void floor: " + layerThickness + " layer(s)");
    }

    @Override
    public int getMinY() {
        // These fixed values are only what the generator reports; buildTerrain, getBaseHeight and
        // getBaseColumn take their bounds from the chunk or height accessor instead.
        return REPORTED_MIN_Y;
    }

    @Override
    public int getGenDepth() {
        return REPORTED_GEN_DEPTH;
    }

    @Override
    public int getSeaLevel() {
        return 0;
    }
}

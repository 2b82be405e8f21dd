package com.melnevex.portals.dim.planet;

import com.melnevex.core.material.DepositGeology;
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
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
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
 * The planet's chunk generator: every column is read from the shared {@link PlanetModel} (the
 * same one its {@link PlanetBiomeSource} answers biomes from), so terrain, biomes, the map and
 * the arrival point always agree. Stone up to the ground, the biome's surface on top, water up to
 * sea level, bedrock at the floor.
 */
public final class PlanetChunkGenerator extends ChunkGenerator implements DepositGeology {

    /**
     * world_seeded defaults to false when absent, so data saved without it decodes as not world
     * seeded.
     */
    public static final MapCodec<PlanetChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            PlanetBiomeSource.CODEC.codec().fieldOf("biome_source").forGetter(PlanetChunkGenerator::biomes),
            PlanetSettings.CODEC.fieldOf("settings").forGetter(PlanetChunkGenerator::settings),
            Codec.BOOL.optionalFieldOf("world_seeded", false).forGetter(PlanetChunkGenerator::worldSeeded)
    ).apply(instance, PlanetChunkGenerator::new));

    private final PlanetBiomeSource biomes;
    private final PlanetSettings settings;
    private final boolean worldSeeded;
    private final PlanetModel model;

    public PlanetChunkGenerator(PlanetBiomeSource biomes, PlanetSettings settings) {
        this(biomes, settings, false);
    }

    /**
     * @param worldSeeded whether the settings' seed is still to be combined with the world seed
     *                    ({@link PlanetWorlds#terrainSeed}): true for an overworld chosen on the
     *                    create-world screen, before the world seed is final
     */
    public PlanetChunkGenerator(PlanetBiomeSource biomes, PlanetSettings settings, boolean worldSeeded) {
        super(biomes);
        this.biomes = biomes;
        this.settings = settings;
        this.worldSeeded = worldSeeded;
        // One model for the generator and its biome source, so both read the same planet.
        this.model = biomes.settings().equals(settings) ? biomes.model() : new PlanetModel(settings);
        biomes.bind(this.model);
    }

    public PlanetSettings settings() {
        return settings;
    }

    public PlanetModel model() {
        return model;
    }

    public boolean worldSeeded() {
        return worldSeeded;
    }

    PlanetBiomeSource biomes() {
        return biomes;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets, RandomState randomState, long levelSeed) {
        // Without structures the planet offers no structure sets at all.
        return ChunkGeneratorStructureState.createForFlat(
                randomState, levelSeed, this.getOrigin(randomState), this.biomeSource, Stream.empty());
    }

    /** Tall planets get their deep ore bodies here; surface planets keep the vanilla ores of their biomes. */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        if (model.isTall()) {
            PlanetFeatures.placeDeposits(new DeepDeposits(model), chunk);
        } else {
            super.applyBiomeDecoration(level, chunk, structureManager);
        }
    }

    /** Where tin and lead are at home on this planet ({@link PlanetDeposits}); other metals follow their biomes. */
    @Override
    public @Nullable Boolean depositHome(String metal, int x, int y, int z) {
        return PlanetDeposits.home(model, metal, x, y, z);
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(
            ChunkAccess chunk, Blender blender, RandomState randomState, StructureManager structureManager,
            BiomeManager biomeManager, @Nullable WorldGenRegion carverBiomeRegion, Set<Holder<Biome>> possibleBiomes) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The unprimed heightmaps are kept current block by block as blocks are set below, rather
        // than computed afterwards.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY();
        int top = minY + chunk.getHeight() - 1;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // states(...) takes world coordinates, while the chunk is written with local x and
                // z from 0 to 15.
                BlockState[] states = states(baseX + x, baseZ + z, minY, top);
                for (int i = 0; i < states.length; i++) {
                    BlockState state = states[i];
                    // Air entries are skipped, so those positions keep whatever the chunk already
                    // holds.
                    if (state.isAir()) {
                        continue;
                    }
                    // Index i of the column array is block y = minY + i.
                    int y = minY + i;
                    chunk.setBlockState(cursor.set(x, y, z), state);
                    oceanFloor.update(x, y, z, state);
                    worldSurface.update(x, y, z, state);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        if (model.isTall()) {
            TallColumn tall = model.tallColumn(x, z);
            // Tall planets follow the same rule as classic ones, using their own water level in
            // place of SEA.
            int surface = type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR
                    ? tall.ground() : Math.max(tall.ground(), tall.waterLevel() - 1);
            return surface + 1;
        }
        PlanetModel.Column column = model.column(x, z);
        // Ocean-floor style heightmaps stop at the ground; the others at the water surface.
        int surface = type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR
                ? column.height() : Math.max(column.height(), PlanetModel.SEA - 1);
        // The result is the first position above the surface. For ground 40, ocean-floor types
        // give 41 and the others give max(40, 62) + 1 = 63.
        return surface + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        int minY = heightAccessor.getMinY();
        return new NoiseColumn(minY, states(x, z, minY, minY + heightAccessor.getHeight() - 1));
    }

    /** A column's blocks: the tall terrain on a tall planet, the classic column elsewhere. */
    private BlockState[] states(int x, int z, int minY, int top) {
        return model.isTall() ? TallTerrain.column(model.tallColumn(x, z), minY, top) : column(model.column(x, z), minY, top);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        // The arrival y is the first air block; the first call scans for dry land and caches the
        // result.
        return model.arrival()[1];
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos, SamplerContext samplerContext) {
        PlanetModel.Column column = model.column(feetPos.getX(), feetPos.getZ());
        result.add("Planet " + settings.sizeX() + "x" + settings.sizeZ() + " chunks, ground " + column.height()
                + ", " + column.biome().vanillaPath);
    }

    @Override
    public int getMinY() {
        return model.isTall() ? TallTerrain.MIN_Y : PlanetModel.MIN_Y;
    }

    @Override
    public int getGenDepth() {
        // A classic planet spans -64 to 319, which is 384 blocks.
        return model.isTall() ? TallTerrain.HEIGHT : PlanetModel.MAX_Y - PlanetModel.MIN_Y + 1;
    }

    @Override
    public int getSeaLevel() {
        return PlanetModel.SEA;
    }

    /** The blocks of one column from {@code minY} to {@code top}. */
    private static BlockState[] column(PlanetModel.Column column, int minY, int top) {
        // Bedrock fills only minY. Stone runs up to ground - 4, the under block fills the 3 layers
        // below the surface, water fills ground + 1 to SEA - 1, and air is above. For example,
        // ground 70 gives stone to 66, under 67 to 69 and surface 70.
        BlockState[] out = new BlockState[top - minY + 1];
        BlockState air = Blocks.AIR.defaultBlockState();
        // Clamping to top keeps the surface layers inside the array when the ground is taller than
        // the range.
        int ground = Math.min(column.height(), top);
        BlockState surface = TallTerrain.top(column.biome().surface, column.water());
        BlockState under = TallTerrain.under(column.biome().surface);
        for (int i = 0; i < out.length; i++) {
            int y = minY + i;
            BlockState state;
            // This is checked first, so the floor is bedrock even where the ground lies at or
            // below it.
            if (y == minY) {
                state = Blocks.BEDROCK.defaultBlockState();
            } else if (y < ground - 3) {
                state = Blocks.STONE.defaultBlockState();
            } else if (y < ground) {
                state = under;
            } else if (y == ground) {
                state = surface;
            } else if (y < PlanetModel.SEA) {
                state = Blocks.WATER.defaultBlockState();
            } else {
                state = air;
            }
            out[i] = state;
        }
        return out;
    }
}

/*
 * Fills every chunk with stacked office floors, painting each block column level by level from
 * coordinate hashes alone. buildTerrain walks the 16×16 columns and every floor index up to
 * maxLevel. For each (column, level), paintFloorColumn picks a stairwell, a wall or pillar, or an
 * open cell with carpet, hazards and a ceiling light. Zones, walls, doorways, lights and wet spots
 * all come from mix, which takes only coordinates and a salt. So no world seed feeds the layout,
 * and only the stairwell cases depend on the level. Floors join because an UP shaft writes its
 * last steps into the floor above, and that floor's own branch leaves those blocks unwritten.
 */
package com.melnevex.adventure.dim;

import com.melnevex.adventure.backrooms.BackroomsContent;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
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
 * Chunk generator for the Backrooms: a stack of floor levels, each a grid of walled rooms
 * whose layout depends on the zone of its 48-block super cell.
 *
 * <p>Level layout:
 * <ul>
 * <li>{@code floorY(n) = 16 + 8*n} — subfloor tile sits here</li>
 * <li>carpet sits at {@code floorY(n)+1}</li>
 * <li>three blocks of headroom above the carpet</li>
 * <li>ceiling with fluorescent lights at {@code floorY(n)+5}</li>
 * </ul>
 */
public final class BackroomsChunkGenerator extends ChunkGenerator {

    /**
     * Key of the single biome the whole dimension uses, in the same namespace as the generator
     * registration.
     */
    public static final ResourceKey<Biome> LEVEL_0_BIOME =
            ResourceKey.create(Registries.BIOME,
                    Identifier.fromNamespaceAndPath(AdventureChunkGenerators.MOD_ID, "level_0"));

    /**
     * Has no serialized fields: retrieveElement pulls the LEVEL_0_BIOME holder from the registries
     * carried by the RegistryOps, so decoding always yields a generator bound to that biome.
     */
    public static final MapCodec<BackroomsChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(RegistryOps.retrieveElement(LEVEL_0_BIOME))
            .apply(instance, BackroomsChunkGenerator::new));

    public static final int BASE_FLOOR_Y = 16;
    /**
     * Floor-to-floor spacing. A level's room occupies fy through fy+5, so fy+6 and fy+7 are
     * written only by stairwell shafts and their walls.
     */
    public static final int PITCH = 8;
    /**
     * Counts the carpet plus three blocks of air, giving ceilingY = fy + 1 + ROOM_HEIGHT = fy + 5.
     */
    public static final int ROOM_HEIGHT = 4;
    /** Size of the super cells that each get one zone. */
    public static final int SUPER = 48;
    /** Size of the tiles that each hold one stairwell. */
    public static final int STAIR_STRIDE = 32;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState PUDDLE = Blocks.WATER.defaultBlockState();
    private static final BlockState COBWEB = Blocks.COBWEB.defaultBlockState();
    private static final BlockState IRON_CHAIN = Blocks.IRON_CHAIN.defaultBlockState();

    /** Height bounds reported by {@link #getMinY()} and {@link #getGenDepth()}. */
    private static final int REPORTED_MIN_Y = 0;
    private static final int REPORTED_GEN_DEPTH = 256;

    /**
     * Kept alongside the FixedBiomeSource so biome() returns the exact holder the codec decoded.
     */
    private final Holder.Reference<Biome> biome;

    public BackroomsChunkGenerator(Holder.Reference<Biome> biome) {
        // A fixed source reports this one biome at every position; createState also hands this
        // source to structure placement.
        super(new FixedBiomeSource(biome));
        this.biome = biome;
    }

    public Holder.Reference<Biome> biome() {
        return biome;
    }

    /**
     * Example: level 0 gives 16, and level 3 gives 16 + 24 = 40. There is no bounds check, so
     * callers keep level within 0..maxLevel.
     */
    public static int floorY(int level) {
        return BASE_FLOOR_Y + level * PITCH;
    }

    /** Highest floor index that still fits, with one pitch of margin, inside the given height. */
    public static int maxLevel(LevelHeightAccessor height) {
        // Example: min Y 0 and height 256 give top 247 and (247 − 16) / 8 = 28. That yields floors
        // 0..28, with the top subfloor at 240 and its ceiling at 245. Math.max keeps very short
        // heights at a single floor.
        int top = height.getMinY() + height.getHeight() - PITCH - 1;
        return Math.max(0, (top - BASE_FLOOR_Y) / PITCH);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets, RandomState randomState, long levelSeed) {
        // Ignores the structureSets lookup and passes an empty stream, so the structure state
        // holds no structure sets.
        return ChunkGeneratorStructureState.createForFlat(
                randomState, levelSeed, getOrigin(randomState), biomeSource, Stream.empty());
    }

    /**
     * Left empty, so this generator places no biome features.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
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
        // One mutable position is reused for every write in the chunk, so no position is allocated
        // per block.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // set updates both worldgen heightmaps with every block it writes, so they track the
        // painted floors.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        int chunkMinX = chunk.getPos().getMinBlockX();
        int chunkMinZ = chunk.getPos().getMinBlockZ();
        // Uses the chunk's own height, not REPORTED_MIN_Y or REPORTED_GEN_DEPTH.
        int levels = maxLevel(chunk);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkMinX + lx;
                int z = chunkMinZ + lz;
                // An UP shaft at one level writes into the bottom two blocks of the level above.
                // That level's stair or top-floor branch never writes those blocks.
                for (int level = 0; level <= levels; level++) {
                    paintFloorColumn(chunk, cursor, oceanFloor, worldSurface, lx, lz, x, z, level, levels);
                }
            }
        }
        // All work happens synchronously, so the returned future is already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Paints one level of one column: a stairwell cell, a wall or pillar, or an open
     * room cell with carpet and ceiling.
     */
    private static void paintFloorColumn(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos cursor,
            Heightmap oceanFloor,
            Heightmap worldSurface,
            int lx,
            int lz,
            int x,
            int z,
            int level,
            int maxLevel) {

        // Example for level 2: fy 32, carpet 33, air 34..36, ceiling 37.
        int fy = floorY(level);
        int ceilingY = fy + 1 + ROOM_HEIGHT;

        // The zone depends only on x and z, so every floor of a column shares it.
        Zone zone = zoneAt(x, z);

        // Checked first: inside a stairwell footprint, the stair painter owns this whole level of
        // the column.
        StairCell stair = stairCell(x, z, level, maxLevel);
        if (stair.kind() != StairKind.NONE) {
            paintStairCell(chunk, cursor, oceanFloor, worldSurface, lx, lz, fy, ceilingY, stair, level, maxLevel);
            return;
        }
        // The top floor has no shaft of its own, so over an UP shaft of the floor below it keeps
        // the flight's last steps and headroom open, under a plain ceiling.
        if (level == maxLevel && level > 0 && stairCell(x, z, level - 1, maxLevel).kind() == StairKind.UP) {
            set(chunk, cursor, oceanFloor, worldSurface, lx, ceilingY, lz, BackroomsContent.ceiling(false));
            return;
        }

        // Walls and pillars are tested independently. When both hold, the pillar branch picks
        // unstained wallpaper.
        boolean wall = isWall(zone, x, z);
        boolean pillar = isPillar(zone, x, z);

        // Wet carpet patches and standing puddles.
        boolean wet = isWet(x, z);
        // About one hash value in sixteen turns a wet cell into standing water instead of carpet.
        boolean puddle = wet && isPuddle(x, z) && !wall && !pillar;

        set(chunk, cursor, oceanFloor, worldSurface, lx, fy, lz, BackroomsContent.subfloor());
        if (wall || pillar) {
            BlockState solid = pillar
                    ? BackroomsContent.wallpaper(false)
                    : BackroomsContent.wallpaper(isStainedWall(x, z));
            // Fills from the carpet height up to and including the ceiling height, so a wall meets
            // the ceiling of the open cells beside it.
            for (int y = fy + 1; y <= ceilingY; y++) {
                set(chunk, cursor, oceanFloor, worldSurface, lx, y, lz, solid);
            }
            return;
        }

        // Open walkable volume.
        if (puddle) {
            set(chunk, cursor, oceanFloor, worldSurface, lx, fy + 1, lz, PUDDLE);
        } else {
            set(chunk, cursor, oceanFloor, worldSurface, lx, fy + 1, lz, BackroomsContent.carpet(wet));
        }
        // Headroom is fy+2 through fy+4. A cobweb or chain replaces the topmost of these, and the
        // cobweb test runs first, so it wins where both would hit.
        for (int y = fy + 2; y < ceilingY; y++) {
            set(chunk, cursor, oceanFloor, worldSurface, lx, y, lz, AIR);
        }

        // Ceiling hazards: cobwebs in the maze and dark zones, chains anywhere.
        if (isCobweb(zone, x, z)) {
            set(chunk, cursor, oceanFloor, worldSurface, lx, ceilingY - 1, lz, COBWEB);
        } else if (isChain(x, z)) {
            set(chunk, cursor, oceanFloor, worldSurface, lx, ceilingY - 1, lz, IRON_CHAIN);
        }

        // The stain is only used when the light kind is NONE, so it never shows on a fixture cell.
        LightKind light = lightAt(zone, x, z);
        boolean stain = isCeilingStain(x, z);
        BlockState ceiling = switch (light) {
            case FULL -> BackroomsContent.fluorescentOn();
            case DIM -> BackroomsContent.fluorescentDim();
            case DEAD -> BackroomsContent.fluorescentOff();
            case NONE -> BackroomsContent.ceiling(stain);
        };

        set(chunk, cursor, oceanFloor, worldSurface, lx, ceilingY, lz, ceiling);
    }

    private static void paintStairCell(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos cursor,
            Heightmap oceanFloor,
            Heightmap worldSurface,
            int lx,
            int lz,
            int fy,
            int ceilingY,
            StairCell stair,
            int level,
            int maxLevel) {

        // localX runs 0..3 across the stairwell, and localZ runs 0..7 in the direction the flight
        // rises.
        int sx = stair.localX();
        int sz = stair.localZ();

        // The outer two columns are solid wallpaper; the middle two hold the stair shaft.
        if (sx == 0 || sx == 3) {
            BlockState solid = BackroomsContent.wallpaper(false);
            // The outer walls also cover the subfloor height, sealing the stairwell from the rooms
            // beside it on this level.
            for (int y = fy; y <= ceilingY; y++) {
                if (y >= chunk.getMinY() && y < chunk.getMinY() + chunk.getHeight()) {
                    set(chunk, cursor, oceanFloor, worldSurface, lx, y, lz, solid);
                }
            }
            // An UP shaft's side walls continue seven more blocks, up to fy+12. That is fy+4 of
            // the next floor, so they line the flight where it passes through that floor.
            if (stair.kind() == StairKind.UP) {
                for (int y = ceilingY + 1; y <= ceilingY + PITCH - 1; y++) {
                    if (y < chunk.getMinY() + chunk.getHeight()) {
                        set(chunk, cursor, oceanFloor, worldSurface, lx, y, lz, solid);
                    }
                }
            }
            return;
        }

        // Shaft interior — a flight up to the next floor, or an opening down from the floor above.
        // Above the ground floor an UP shaft keeps its bottom two blocks, which hold the last two
        // steps of the flight rising from the level below.
        int shaftBase = stair.kind() == StairKind.UP && level > 0 ? fy + 2 : fy;
        set(chunk, cursor, oceanFloor, worldSurface, lx, shaftBase, lz, AIR);

        // The interior is cleared up to headY first, so the step is the only solid block in its
        // column between shaftBase and headY.
        if (stair.kind() == StairKind.UP && level < maxLevel) {
            // Example: fy 24 gives headY 33, the next floor's carpet height (floorY 32 + 1), so
            // the opening lines up with the upper carpet.
            int headY = fy + PITCH + 1;
            for (int y = shaftBase; y <= headY; y++) {
                set(chunk, cursor, oceanFloor, worldSurface, lx, y, lz, AIR);
            }
            // sz runs 0..7. Each step is one block higher, placed at fy+2+sz, so the flight climbs
            // from the carpet's top (fy+2) along +Z, and the last step at the next floor's carpet
            // height (fy+9) tops out level with that floor.
            if (sz < PITCH) {
                set(chunk, cursor, oceanFloor, worldSurface, lx, fy + 2 + sz, lz,
                        BackroomsContent.stairsFacing(Direction.SOUTH));
            }
            return;
        }

        // Clears fy through the ceiling, subfloor included, then puts carpet back at fy+1. The
        // side walls at sx 0 and 3 stop at this level's ceiling, unlike an UP shaft's.
        if (stair.kind() == StairKind.DOWN && level > 0) {
            for (int y = fy; y <= ceilingY; y++) {
                set(chunk, cursor, oceanFloor, worldSurface, lx, y, lz, AIR);
            }
            set(chunk, cursor, oceanFloor, worldSurface, lx, fy + 1, lz, BackroomsContent.carpet(false));
            return;
        }

        // Fallback: plain lit floor.
        set(chunk, cursor, oceanFloor, worldSurface, lx, fy, lz, BackroomsContent.subfloor());
        set(chunk, cursor, oceanFloor, worldSurface, lx, fy + 1, lz, BackroomsContent.carpet(false));
        for (int y = fy + 2; y < ceilingY; y++) {
            set(chunk, cursor, oceanFloor, worldSurface, lx, y, lz, AIR);
        }
        set(chunk, cursor, oceanFloor, worldSurface, lx, ceilingY, lz,
                BackroomsContent.fluorescentOn());
    }

    // --- Deterministic zones --------------------------------------------

    enum Zone { MAZE, HALLS, PLAZA, DARK }

    enum LightKind { NONE, FULL, DIM, DEAD }

    enum StairKind { NONE, UP, DOWN }

    record StairCell(StairKind kind, int localX, int localZ) {
    }

    /** 4×8 stairwell footprint inside each STAIR_STRIDE tile; the tile decides up or down. */
    static StairCell stairCell(int x, int z, int level, int maxLevel) {
        // floorMod keeps negative coordinates in 0..31. For example, x = -18 gives mx 14 and tile
        // index floorDiv = -1.
        int mx = Math.floorMod(x, STAIR_STRIDE);
        int mz = Math.floorMod(z, STAIR_STRIDE);
        // The footprint is mx 14..17 by mz 12..19, four wide and eight long.
        if (mx < 14 || mx > 17 || mz < 12 || mz > 19) {
            return new StairCell(StairKind.NONE, 0, 0);
        }
        // Local 4×8 stair volume; the flight rises toward +Z.
        int localX = mx - 14;
        int localZ = mz - 12;
        // The up/down choice is made per 32×32 tile and shared by all floors, so a tile holds
        // either a stack of UP shafts or a stack of DOWN shafts.
        long tile = mix(Math.floorDiv(x, STAIR_STRIDE), Math.floorDiv(z, STAIR_STRIDE), 200);
        boolean preferUp = (tile & 1L) == 0;
        if (preferUp) {
            // The top floor has nowhere to climb to, so an UP tile reports NONE here and
            // paintFloorColumn's top-floor case takes over.
            if (level >= maxLevel) {
                return new StairCell(StairKind.NONE, localX, localZ);
            }
            return new StairCell(StairKind.UP, localX, localZ);
        }
        // Level 0 has nothing below it, so a DOWN tile reports NONE and the column paints as a
        // normal room cell.
        if (level <= 0) {
            return new StairCell(StairKind.NONE, localX, localZ);
        }
        return new StairCell(StairKind.DOWN, localX, localZ);
    }

    static Zone zoneAt(int x, int z) {
        // floorDiv groups coordinates into 48-block super cells, negative ones included; for
        // example, x = -1 falls in super cell -1.
        int sx = Math.floorDiv(x, SUPER);
        int sz = Math.floorDiv(z, SUPER);
        // The lane is 0..7: values 0–2 give MAZE, 3–4 HALLS, 5 PLAZA and 6–7 DARK, which is three,
        // two, one and two of the eight values.
        int lane = (int) (mix(sx, sz, 11) & 7L);
        if (lane <= 2) return Zone.MAZE;
        if (lane <= 4) return Zone.HALLS;
        if (lane <= 5) return Zone.PLAZA;
        return Zone.DARK;
    }

    static boolean isWall(Zone zone, int x, int z) {
        return switch (zone) {
            case MAZE -> mazeWall(x, z, 8, 0.62);
            case HALLS -> hallsWall(x, z);
            case PLAZA -> plazaWall(x, z);
            // DARK reuses the maze rule with 6-block cells. Its doorway threshold is round(0.45*8)
            // = 4 of 8, against 5 for MAZE.
            case DARK -> mazeWall(x, z, 6, 0.45);
        };
    }

    /** Grid walls every {@code cell} blocks with doorway openings (negative coords use floorMod). */
    static boolean mazeWall(int x, int z, int cell, double openChance) {
        int mx = Math.floorMod(x, cell);
        int mz = Math.floorMod(z, cell);
        // Cell interiors are open; only the row and column at offset 0 of each cell can be wall.
        if (mx != 0 && mz != 0) return false;
        // Grid crossings are always solid.
        if (mx == 0 && mz == 0) return true;
        // With mx == 0 the wall runs along z, so mz is the position along it and axis 0 salts its
        // doorway. The last line handles z boundaries with axis 1.
        if (mx == 0) return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 0, mz, cell, openChance);
        return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 1, mx, cell, openChance);
    }

    /** Walled rooms with doorways, separated by a hall strip along the low x/z edges of each module. */
    static boolean hallsWall(int x, int z) {
        // Each module is 14 blocks: a 3-block hall strip on the low side, then an 11×11 room whose
        // outer ring is wall.
        int stride = 14;
        int hall = 3;
        int mx = Math.floorMod(x, stride);
        int mz = Math.floorMod(z, stride);
        if (mx < hall || mz < hall) return false;

        int rx = mx - hall;
        int rz = mz - hall;
        int room = stride - hall;
        // Offsets 0 and 10 in either direction form the room's ring; everything inside it is open.
        boolean onEdge = rx == 0 || rz == 0 || rx == room - 1 || rz == room - 1;
        if (!onEdge) return false;

        // Walls at rz 0 and rz 10 share one doorway decision (axis 3), and walls at rx 0 and rx 10
        // share another (axis 2). So opposite walls open or stay shut together, at the same
        // offset. Ring corners have along 0 or 10, which doorway always rejects, so they stay
        // solid.
        if (rx != 0 && rx != room - 1) {
            return !doorway(Math.floorDiv(x, stride), Math.floorDiv(z, stride), 3, rx, room, 0.7);
        }
        return !doorway(Math.floorDiv(x, stride), Math.floorDiv(z, stride), 2, rz, room, 0.7);
    }

    /** Sparse grid walls with mostly open doorways. */
    static boolean plazaWall(int x, int z) {
        // 24-block cells are half a super cell. The threshold round(0.85*8) = 7 opens for seven of
        // the eight hash values.
        int cell = SUPER / 2;
        int mx = Math.floorMod(x, cell);
        int mz = Math.floorMod(z, cell);
        if (mx != 0 && mz != 0) return false;
        if (mx == 0 && mz == 0) return true; // pillar junction
        if (mx == 0) return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 4, mz, cell, 0.85);
        return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 5, mx, cell, 0.85);
    }

    static boolean isPillar(Zone zone, int x, int z) {
        if (zone != Zone.PLAZA && zone != Zone.HALLS) return false;
        // PLAZA pillars sit at offset 4 of every 8 blocks, which never lands on the 24-block plaza
        // walls. HALLS pillars sit at offset 7 of each 14-block module, inside the room ring.
        int step = zone == Zone.PLAZA ? 8 : 14;
        if (Math.floorMod(x, step) != step / 2 || Math.floorMod(z, step) != step / 2) return false;
        if (zone == Zone.HALLS) {
            int hx = Math.floorMod(x, 14);
            int hz = Math.floorMod(z, 14);
            if (hx < 3 || hz < 3) return false; // room interior only
        }
        return true;
    }

    static boolean doorway(int cellX, int cellZ, int axis, int along, int cell, double openChance) {
        // Positions 0, 1 and cell−1 along a wall never open, so the ends next to crossings stay
        // solid.
        if (along <= 1 || along >= cell - 1) return false;
        int mid = cell / 2;
        long n = mix(cellX, cellZ, axis + 40);
        // n may be negative, and Java's % keeps the sign, so n % 3 is -2..2 and shift is -3..1.
        int shift = (int) (n % 3L) - 1;
        int a = mid + shift;
        // The opening is the two blocks a−1 and a. Example: cell 8 with shift 0 gives a = 4,
        // opening 3 and 4. With shift -3, a = 1, and both blocks fall under the earlier cutoff, so
        // that wall has no gap.
        if (along != a && along != a - 1) return false;
        // Scales the chance to the 8 values of the low three bits: 0.62*8 = 4.96 rounds to 5, so
        // the doorway opens when those bits are 0..4. This uses a separate salt (axis+90) from the
        // gap position.
        int threshold = (int) Math.round(openChance * 8);
        return (mix(cellX, cellZ, axis + 90) & 7L) < threshold;
    }

    static LightKind lightAt(Zone zone, int x, int z) {
        // Each zone has its own grid spacing. Lights sit where both coordinates are at offset
        // spacing/2; for MAZE that is offset 4 of 8, midway between maze walls.
        int spacing = switch (zone) {
            case MAZE -> 8;
            case HALLS -> 3;
            case PLAZA -> 5;
            case DARK -> 10;
        };
        if (zone == Zone.HALLS) {
            int mx = Math.floorMod(x, 14);
            int mz = Math.floorMod(z, 14);
            // Hall strip lights run along offset 1 of the 3-wide hall, one every third block.
            boolean hallStrip = (mx == 1 && Math.floorMod(z, 3) == 0)
                    || (mz == 1 && Math.floorMod(x, 3) == 0);
            if (hallStrip) return lightCondition(x, z, 0.12, 0.08);
            // Room lights use spacing 3 at offset 1 and are limited to the room part of the
            // module.
            if (Math.floorMod(x, spacing) == spacing / 2
                    && Math.floorMod(z, spacing) == spacing / 2
                    && mx >= 3 && mz >= 3) {
                return lightCondition(x, z, 0.2, 0.1);
            }
            return LightKind.NONE;
        }
        if (Math.floorMod(x, spacing) != spacing / 2 || Math.floorMod(z, spacing) != spacing / 2) {
            return LightKind.NONE;
        }
        // DARK loses most lights: with 0.55 dead and 0.25 dim, only 52 of 256 values stay full.
        // MAZE uses 0.18 dead, and PLAZA uses 0.1.
        double deadRate = zone == Zone.DARK ? 0.55 : (zone == Zone.MAZE ? 0.18 : 0.1);
        double dimRate = zone == Zone.DARK ? 0.25 : 0.12;
        return lightCondition(x, z, deadRate, dimRate);
    }

    static LightKind lightCondition(int x, int z, double deadRate, double dimRate) {
        // The low 8 bits of a per-column hash (0..255) are split into dead, dim and full bands.
        long n = mix(x, z, 55) & 0xFFL;
        // The bands truncate. For DARK, dead = (int)140.8 = 140 and dim = 140 + 64 = 204, so
        // 0..139 is DEAD, 140..203 DIM and 204..255 FULL.
        int dead = (int) (deadRate * 256);
        int dim = dead + (int) (dimRate * 256);
        if (n < dead) return LightKind.DEAD;
        if (n < dim) return LightKind.DIM;
        return LightKind.FULL;
    }

    /** Wet patches in 4×4 blocks plus scattered single wet cells. */
    static boolean isWet(int x, int z) {
        // x >> 2 rounds toward negative infinity, so patches stay 4×4 on both sides of zero. Two
        // of eight patch hash values are wet, plus single cells where five hash bits are zero (one
        // in 32).
        return (mix(x >> 2, z >> 2, 120) & 7L) <= 1L
                || (mix(x, z, 121) & 31L) == 0L;
    }

    static boolean isPuddle(int x, int z) {
        // Only consulted for cells that are already wet.
        return (mix(x, z, 130) & 15L) == 0L;
    }

    static boolean isCeilingStain(int x, int z) {
        // Applies only to cells with no light fixture.
        return (mix(x, z, 140) & 7L) == 0L;
    }

    static boolean isStainedWall(int x, int z) {
        return (mix(x, z, 145) & 7L) == 0L;
    }

    static boolean isCobweb(Zone zone, int x, int z) {
        if (zone != Zone.DARK && zone != Zone.MAZE) return false;
        // One hash value in 64, and only in DARK and MAZE.
        return (mix(x, z, 150) & 63L) == 0L;
    }

    static boolean isChain(int x, int z) {
        // One hash value in 128, used only where no cobweb was chosen.
        return (mix(x, z, 160) & 127L) == 0L;
    }

    private static long mix(int a, int b, int c) {
        // Combines two ints and a salt into 64 bits, widening each int to long before its
        // multiply. The shift-xor and multiply rounds mix input bits across the whole word before
        // callers mask off low bits. Each feature uses its own salt, and nothing else feeds the
        // hash, so the layout does not vary with the world seed.
        long n = -7046029254386353131L;
        n ^= a * -4417276706812531889L;
        n ^= b * 1609587929392839161L;
        n ^= c * -8796714831421723037L;
        n ^= n >>> 33;
        n *= -49064778989728563L;
        n ^= n >>> 33;
        n *= -4265267296055464877L;
        n ^= n >>> 33;
        return n;
    }

    private static void set(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos cursor,
            Heightmap oceanFloor,
            Heightmap worldSurface,
            int lx,
            int y,
            int lz,
            BlockState state) {
        // Heights outside the chunk are dropped, so floors or shaft walls beyond the chunk's range
        // are not written.
        if (y < chunk.getMinY() || y >= chunk.getMinY() + chunk.getHeight()) {
            return;
        }
        chunk.setBlockState(cursor.set(lx, y, lz), state);
        // Keeps both worldgen heightmaps in step with every block placed, air included.
        oceanFloor.update(lx, y, lz, state);
        worldSurface.update(lx, y, lz, state);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // A constant 18 for every column and heightmap type: the first air block above level 0's
        // carpet at 17.
        return floorY(0) + 2;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        // Reports a column of air for the accessor's full height, so anything sampling base
        // columns sees none of the painted floors.
        BlockState[] column = new BlockState[heightAccessor.getHeight()];
        for (int i = 0; i < column.length; i++) {
            column[i] = AIR;
        }
        return new NoiseColumn(heightAccessor.getMinY(), column);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        // Same height as getBaseHeight: the first air block above level 0's carpet.
        return floorY(0) + 2;
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState randomState, BlockPos feetPos, SamplerContext samplerContext) {
        // Derives the floor from the feet height: y 26 gives (26 − 16) / 8 = 1, floor 1's standing
        // height. Truncation toward zero plus max keeps anything below 24 at floor 0.
        int level = Math.max(0, (feetPos.getY() - BASE_FLOOR_Y) / PITCH);
        result.add("Hard Hoof Backrooms floor " + level + " [" + zoneAt(feetPos.getX(), feetPos.getZ()).name().toLowerCase() + "]");
    }

    @Override
    public int getMinY() {
        // Reported separately from the chunk's real height, which buildTerrain reads through
        // maxLevel.
        return REPORTED_MIN_Y;
    }

    @Override
    public int getGenDepth() {
        return REPORTED_GEN_DEPTH;
    }

    @Override
    public int getSeaLevel() {
        // Sea level equals level 0's subfloor height.
        return BASE_FLOOR_Y;
    }

    public static BlockPos spawnFeet() {
        // Feet at x 1, z 1, in the first air block above level 0's carpet.
        return new BlockPos(1, floorY(0) + 2, 1);
    }
}

package com.melnevex.portals.dim.planet;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks of a tall planet's column: bedrock at the floor far below, deepslate under y 0,
 * stone above it, the biome's soil on top, the sea up to its level and air above. The tall world
 * runs from {@link #MIN_Y} to {@link #MAX_Y}, with the sea where the classic worlds have it.
 */
public final class TallTerrain {

    /** The floor of a tall world. */
    public static final int MIN_Y = -1536;
    /** The top block of a tall world. */
    public static final int MAX_Y = 1535;
    /** Blocks from floor to top. */
    public static final int HEIGHT = MAX_Y - MIN_Y + 1;
    /** Sea level, the same as in classic worlds. */
    public static final int SEA = 63;
    /** Below this, stone gives way to deepslate. */
    public static final int DEEPSLATE_BELOW = 0;
    /** The ground always stays this far from the floor and from the top. */
    public static final int MARGIN = 64;
    /** Ground this high over the sea is bare rock. */
    public static final int BARE_ABOVE = 900;

    public static final BlockState STONE = Blocks.STONE.defaultBlockState();
    public static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();

    private TallTerrain() {}

    /** The block at height {@code y} of a column. */
    public static BlockState at(TallColumn column, int y) {
        int ground = column.ground();
        // Checked before the ground, so the floor is always bedrock, and any y below the floor
        // reads as bedrock too.
        if (y <= MIN_Y) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (y > ground) {
            // Water fills up to but not including the water level: with a water level of 64, y 63
            // is water and y 64 is air.
            return y < column.waterLevel() ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        int below = ground - y;
        PlanetBiome.Surface surface = column.biome().surface;
        // High ground is bare rock; elsewhere the biome's soil lies three deep.
        boolean bare = column.altitude() > BARE_ABOVE;
        // Only the top block depends on the water: grass under water becomes dirt.
        if (!bare && below == 0) {
            return top(surface, column.water());
        }
        // Three blocks of under-soil below the top. With ground 70, the top is at 70, the
        // under-soil at 67 to 69, and rock starts at 66.
        if (!bare && below <= 3) {
            return under(surface);
        }
        // Deepslate only below y 0; y 0 itself is stone.
        return y < DEEPSLATE_BELOW ? DEEPSLATE : STONE;
    }

    /** The blocks of a column from {@code minY} to {@code top}, both inclusive. */
    public static BlockState[] column(TallColumn column, int minY, int top) {
        // A range with top below minY gives an empty array, not an error. Entry i is height minY +
        // i.
        BlockState[] out = new BlockState[Math.max(0, top - minY + 1)];
        for (int i = 0; i < out.length; i++) {
            out[i] = at(column, minY + i);
        }
        return out;
    }

    /** Keeps a ground height inside the world, {@link #MARGIN} from floor and top. */
    static int clampGround(double ground) {
        // Clamps to -1472..1471 and then floors, so 2000.7 gives 1471 and -3.2 gives -4. NaN comes
        // out as 0 from the int cast.
        return (int) Math.floor(Math.clamp(ground, MIN_Y + MARGIN, MAX_Y - MARGIN));
    }

    /**
     * No default branch, so a new Surface constant will not compile until it is given a top block.
     */
    static BlockState top(PlanetBiome.Surface surface, boolean underWater) {
        return switch (surface) {
            case GRASS -> underWater ? Blocks.DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
            case PODZOL -> Blocks.PODZOL.defaultBlockState();
            case MUD -> Blocks.MUD.defaultBlockState();
            case SAND, SEA_SAND -> Blocks.SAND.defaultBlockState();
            case BADLANDS -> Blocks.RED_SAND.defaultBlockState();
            case SNOW -> Blocks.SNOW_BLOCK.defaultBlockState();
            case STONE -> STONE;
            case RIVER_BED, SEA_GRAVEL, GRAVEL -> Blocks.GRAVEL.defaultBlockState();
            case MYCELIUM -> Blocks.MYCELIUM.defaultBlockState();
        };
    }

    static BlockState under(PlanetBiome.Surface surface) {
        return switch (surface) {
            case SAND, SEA_SAND -> Blocks.SANDSTONE.defaultBlockState();
            case BADLANDS -> Blocks.TERRACOTTA.defaultBlockState();
            case STONE, SNOW -> STONE;
            case RIVER_BED, SEA_GRAVEL, GRAVEL -> Blocks.GRAVEL.defaultBlockState();
            // GRASS, PODZOL, MUD and MYCELIUM fall here, onto dirt.
            default -> Blocks.DIRT.defaultBlockState();
        };
    }
}

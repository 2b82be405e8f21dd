package com.melnevex.environment.weather.server;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Depth control for the snow: an accumulation cap above the vanilla height gamerule where a blizzard sits over the
 * chunk, and a melt for the excess when it lifts.
 */
public final class WeatherSnow {
    /**
     * Extra precipitation tries per tick speed over a blizzard chunk.
     */
    public static final int EXTRA = 3;

    private WeatherSnow() { }

    /**
     * The snow depth cap at a position: the vanilla cap, raised to the blizzard depth (at most 8) under a blizzard.
     */
    public static int cap(ServerLevel level, PlanetWeather planet, BlockPos pos, int vanilla) {
        // The vanilla cap applies wherever there is no blizzard; under one, the cap only rises and
        // is never lowered below the gamerule.
        if (!planet.columns().blizzard(pos.getX(), pos.getZ())) return vanilla;
        // Eight is the most layers one snow block can hold, so a higher gamerule value is cut to
        // 8.
        int depth = Math.min(8, WeatherRules.blizzardDepth(level));
        return Math.max(vanilla, depth);
    }

    /**
     * The extra precipitation ticks for one chunk this tick: {@code tickSpeed * EXTRA} more tries where the
     * blizzard is.
     */
    public static void extraTicks(ServerLevel level, PlanetWeather planet, LevelChunk chunk, int tickSpeed) {
        // A tick speed of zero or below disables the extra tries, just like it stops vanilla
        // random ticks.
        if (tickSpeed <= 0) return;
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        // Only the chunk's minimum corner is passed in; the blizzard test covers the whole chunk
        // from there.
        if (!planet.columns().blizzardInChunk(minX, minZ)) return;
        for (int i = 0; i < tickSpeed * EXTRA; i++) {
            // only about one try in 48 actually ticks
            if (level.getRandom().nextInt(3 * 16) != 0) continue;
            level.tickPrecipitation(level.getBlockRandomPos(minX, 0, minZ, 15));
        }
    }

    /**
     * Outside a blizzard, take a pile above the gamerule cap down by one layer.
     */
    public static void settle(ServerLevel level, PlanetWeather planet, BlockPos pos) {
        if (planet.columns().blizzard(pos.getX(), pos.getZ())) return;
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        BlockState state = level.getBlockState(top);
        if (!state.is(Blocks.SNOW)) return;
        int layers = state.getValue(SnowLayerBlock.LAYERS);
        // The gamerule cap is held at 1 or more, so a cap of zero never melts a pile down to
        // nothing.
        int cap = Math.max(1, level.getGameRules().get(GameRules.MAX_SNOW_ACCUMULATION_HEIGHT));
        if (layers <= cap) return;
        // only where it is still cold enough to snow
        if (!level.getBiome(top).value().coldEnoughToSnow(top, level.getSeaLevel())) return;
        // Only one layer is taken off per call, so extra depth melts away gradually over many
        // ticks rather than all at once.
        level.setBlockAndUpdate(top, state.setValue(SnowLayerBlock.LAYERS, layers - 1));
    }
}

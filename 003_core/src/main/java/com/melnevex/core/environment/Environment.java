package com.melnevex.core.environment;

import java.lang.ref.WeakReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * What it is like at a position: the medium, pressure, temperature, oxygen, depth and cover, with
 * every registered {@link EnvironmentModifier} applied last.
 *
 * <p>Column facts and water scans are cached per thread for a short time, keyed by column.
 */
public final class Environment {

    /** The vertical scale over which a cave's air gives way to the rock that bounds it. */
    public static final int CAVE_AIR_BLEND_M = 16;

    /**
     * Both slot counts must stay powers of two, because Cache.slot masks with slots - 1.
     */
    private static final int COLUMN_SLOTS = 1024;   // cache slots for column facts
    private static final int SURFACE_SLOTS = 256;   // cache slots for water scans
    /**
     * 1200 game ticks at 20 per second.
     */
    private static final long COLUMN_TICKS = 1200;  // a minute
    /**
     * 40 game ticks at 20 per second.
     */
    private static final long SURFACE_TICKS = 40;   // two seconds

    /**
     * @return what {@code level} is like at {@code pos}, after every registered
     *         {@link EnvironmentModifier} has had its turn
     */
    public static Reading read(Level level, BlockPos pos) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        PlanetFacts.Column column = facts(level, x, z);
        int seaLevel = column.seaLevel();
        double weather = Weather.pressureFactor(level, pos);
        Reading.Trend trend = Weather.trend(level, pos);

        // Unloaded positions are guessed from the column facts rather than read from blocks.
        boolean loaded = level.isLoaded(pos);
        // Unloaded positions are never read from blocks, so no chunk load is forced here.
        Reading.Medium medium = loaded ? medium(level, pos) : guess(column, y);

        double depth = 0;
        double floor = 0;
        double cover = 0;
        boolean salt = false;
        Reading.LightZone zone = Reading.LightZone.NONE;
        double pressure;
        double temperature;
        if (medium == Reading.Medium.WATER) {
            Water water = loaded ? water(level, pos, column) : new Water(column.groundY() + 1, column.waterLevel(), column.waterLevel());
            int surface = water.surface();
            // Depth is at least one so a block at the surface still counts as submerged.
            depth = Math.max(1, surface - y);
            salt = column.salt(surface);
            // Air pressure is taken at the water surface's height, then the water column is added
            // on top.
            double atmo = Physics.airPressureAtm(surface - seaLevel) * weather;
            pressure = Physics.waterPressureAtm(atmo, depth, salt);
            temperature = column.waterTemperatureC(y, surface, salt);
            zone = Reading.LightZone.forDepth(depth);
            // Water below us, and blocks between us and the ocean-floor heightmap.
            floor = Math.max(0, y - water.bottom());
            int roof = loaded ? level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) : column.groundY() + 1;
            // Counts blocks from the one above this position up to the ocean-floor heightmap's
            // top.
            cover = Math.max(0, roof - 1 - y);
        } else {
            pressure = Physics.airPressureAtm(y - seaLevel) * weather;
            int roof = loaded ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                    : column.groundY() + 1;
            cover = Math.max(0, roof - 1 - y);  // blocks overhead up to the heightmap
            temperature = switch (medium) {
                case LAVA -> 1100;
                case SOLID -> column.rockTemperatureC(y);
                // Open air and anything not solid or lava blends toward rock temperature with
                // cover.
                default -> caveAir(column.airTemperatureC(y), column.rockTemperatureC(y), cover);
            };
        }

        // Pressure and oxygen partial pressure are stored in kPa, while the physics works in atm.
        Reading reading = new Reading(medium, Physics.atmToKpa(pressure), temperature,
                Physics.atmToKpa(Physics.ppO2Atm(pressure)),
                depth, y - seaLevel, zone, salt, floor, cover, trend);

        // Modifiers run in registration order, sorted by source tier.
        for (EnvironmentModifier modifier : EnvironmentModifier.all()) {
            // Each modifier sees the previous one's result, so order changes the outcome.
            reading = modifier.modify(level, pos, reading);
        }
        return reading;
    }

    /**
     * Cave air: the outside air temperature blended toward the rock temperature over
     * {@link #CAVE_AIR_BLEND_M} metres of cover.
     */
    public static double caveAir(double airC, double rockC, double coverM) {
        // Clamped so caves deeper than the blend scale read rock temperature: 8 m of cover gives
        // halfway.
        double free = Math.clamp(coverM / CAVE_AIR_BLEND_M, 0, 1);
        return airC + (rockC - airC) * free;
    }

    /** The column facts for {@code (x, z)}, cached per column for {@link #COLUMN_TICKS} game ticks. */
    public static PlanetFacts.Column facts(Level level, int x, int z) {
        Cache cache = CACHE.get();
        long now = level.getGameTime();
        int slot = Cache.slot(x, z, COLUMN_SLOTS);
        ColumnEntry entry = cache.columns[slot];
        // The weak reference keeps a cached entry from holding an unloaded level; a stamp ahead of
        // now, such as after a time reset, is treated as stale.
        if (entry != null && entry.x == x && entry.z == z && entry.level.get() == level
                && now - entry.stamp >= 0 && now - entry.stamp < COLUMN_TICKS) {
            return entry.column;
        }
        PlanetFacts.Column column = PlanetFacts.of(level, x, z);
        // Slots collide freely; a newer column simply replaces the one in its slot.
        cache.columns[slot] = new ColumnEntry(new WeakReference<>(level), x, z, now, column);
        return column;
    }

    /** What fills the block at {@code pos}: water and lava beat the collision-shape question. */
    public static Reading.Medium medium(Level level, BlockPos pos) {
        FluidState fluid = level.getFluidState(pos);
        if (fluid.is(FluidTags.WATER)) return Reading.Medium.WATER;
        if (fluid.is(FluidTags.LAVA)) return Reading.Medium.LAVA;
        BlockState state = level.getBlockState(pos);
        // A block counts as solid only when its collision shape is a full block.
        return state.isCollisionShapeFullBlock(level, pos) ? Reading.Medium.SOLID : Reading.Medium.AIR;
    }

    private static Reading.Medium guess(PlanetFacts.Column column, int y) {
        if (y <= column.groundY()) return Reading.Medium.SOLID;
        return y < column.waterLevel() ? Reading.Medium.WATER : Reading.Medium.AIR;
    }

    /**
     * A column's water around the position asked for.
     *
     * @param bottom  the lowest y of the water run the position sits in
     * @param top     the first non-water y going up, or {@code maxY + 1} when the water reaches the top
     * @param surface where depth is measured from: {@code top}, unless a non-air block caps the water
     *                below the column's water level, in which case that water level
     */
    public record Water(int bottom, int top, int surface) {
    }

    /** The water surface depth is measured from at {@code pos}. */
    public static int waterSurface(Level level, BlockPos pos, PlanetFacts.Column column) {
        return water(level, pos, column).surface();
    }

    /**
     * Scans up and down from {@code pos} through its water. Sections that are all air end the scan and
     * sections that are all water are skipped whole. The result is cached per column for
     * {@link #SURFACE_TICKS} game ticks while the asked-for y stays inside the water run.
     */
    public static Water water(Level level, BlockPos pos, PlanetFacts.Column column) {
        Cache cache = CACHE.get();
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        long now = level.getGameTime();
        int slot = Cache.slot(x, z, SURFACE_SLOTS);
        WaterEntry entry = cache.waters[slot];
        // A hit also needs y inside the cached run, because a column can hold several separate
        // water runs.
        if (entry != null && entry.x == x && entry.z == z && entry.level.get() == level
                && y >= entry.water.bottom() && y < entry.water.top()
                && now - entry.stamp >= 0 && now - entry.stamp < SURFACE_TICKS) {
            return entry.water;
        }
        LevelChunk chunk = level.getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        int top = scanUp(chunk, x, y, z, level.getMaxY());
        int bottom = scanDown(chunk, x, y, z, level.getMinY());
        int surface = top;
        // Water capped by a solid block below the column's water level reads its surface from that level.
        if (top <= level.getMaxY() && !chunk.getBlockState(new BlockPos(x, top, z)).isAir()
                && column.waterLevel() > column.groundY() + 1 && column.waterLevel() > top) {
            surface = column.waterLevel();
        }
        Water water = new Water(bottom, top, surface);
        cache.waters[slot] = new WaterEntry(new WeakReference<>(level), x, z, water, now);
        return water;
    }

    /** The first non-water y at or above {@code y}, or {@code maxY + 1}. */
    static int scanUp(LevelChunk chunk, int x, int y, int z, int maxY) {
        for (int cy = y; cy <= maxY;) {
            int sectionIndex = chunk.getSectionIndex(cy);
            LevelChunkSection section = chunk.getSection(sectionIndex);
            int top = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex)) + 15;
            // Returning here treats the whole section as non-water from cy upward.
            if (section.hasOnlyAir()) return cy;     // an all-air section ends the water
            // Skipping a whole section is valid only when no state in its palette lacks water.
            if (!section.maybeHas(state -> !state.getFluidState().is(FluidTags.WATER))) {
                cy = top + 1;                      // every block in this section is water
                continue;
            }
            for (; cy <= top; cy++) {
                // Coordinates are masked to section-local 0..15.
                if (!section.getFluidState(x & 15, cy & 15, z & 15).is(FluidTags.WATER)) return cy;
            }
        }
        return maxY + 1;
    }

    /** The lowest y of the water run directly below {@code y}, or {@code minY}. */
    static int scanDown(LevelChunk chunk, int x, int y, int z, int minY) {
        // Starts one below y, since y itself lies in the run scanUp already handled.
        for (int cy = y - 1; cy >= minY;) {
            int sectionIndex = chunk.getSectionIndex(cy);
            LevelChunkSection section = chunk.getSection(sectionIndex);
            int bottom = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
            // cy + 1 is the lowest water y found before the all-air section.
            if (section.hasOnlyAir()) return cy + 1;
            if (!section.maybeHas(state -> !state.getFluidState().is(FluidTags.WATER))) {
                cy = bottom - 1;
                continue;
            }
            for (; cy >= bottom; cy--) {
                if (!section.getFluidState(x & 15, cy & 15, z & 15).is(FluidTags.WATER)) return cy + 1;
            }
        }
        return minY;
    }

    /**
     * One cache per thread, so the unsynchronised arrays are never shared across threads.
     */
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);

    private record ColumnEntry(WeakReference<Level> level, int x, int z, long stamp, PlanetFacts.Column column) {
    }

    private record WaterEntry(WeakReference<Level> level, int x, int z, Water water, long stamp) {
    }

    private static final class Cache {
        final ColumnEntry[] columns = new ColumnEntry[COLUMN_SLOTS];
        final WaterEntry[] waters = new WaterEntry[SURFACE_SLOTS];

        static int slot(int x, int z, int slots) {
            int h = x * 0x1F1F1F1F ^ z * 0x61C88647;
            // The high bits are folded down before masking so nearby columns spread across slots.
            return (h ^ (h >>> 15)) & (slots - 1);
        }
    }

    private Environment() {
    }
}

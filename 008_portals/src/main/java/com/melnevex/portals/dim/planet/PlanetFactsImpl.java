package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.DefaultPlanetFacts;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Underground;

import java.util.List;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The expansion's {@link PlanetFacts} and {@link Underground} answers for planet dimensions, under
 * <em>both</em> world shapes: tall worlds read the model's tall column, classic worlds its plain
 * column.
 */
public final class PlanetFactsImpl implements PlanetFacts, Underground {

    /**
     * Span in blocks of the area a windward value is sampled over.
     */
    static final int TEXEL = 256;

    /**
     * Samples per side of the windward supersample grid.
     */
    private static final int ACROSS = 4;

    /**
     * Parallel lines across the wind that the classic windward slope is averaged over.
     */
    private static final int LINES = 2;

    @Override
    public @Nullable Column column(Level level, int x, int z) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server)
                    .map(generator -> of(generator.model(), x, z))
                    .orElse(null);
        }
        return null;
    }

    @Override
    public @Nullable Planet planet(Level level) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server)
                    .map(generator -> {
                        PlanetSettings settings = generator.settings();
                        return new Planet(settings.blocksX(), settings.blocksZ(),
                                settings.climate().bands());
                    })
                    .orElse(null);
        }
        return null;
    }

    private static @Nullable TallGeology geology(Level level) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server)
                    .map(generator -> generator.model().relief())
                    .map(TallRelief::geology)
                    .orElse(null);
        }
        return null;
    }

    /**
     * Only worlds with tall geology have pockets; elsewhere there is none.
     */
    @Override
    public @Nullable Pocket pocket(Level level, int x, int y, int z) {
        TallGeology geology = geology(level);
        TallGeology.PocketSite site = geology == null ? null : geology.pocketAt(x, y, z);
        return site == null ? null : geology.describe(site);
    }

    @Override
    public List<Pocket> pockets(Level level, int chunkX, int chunkZ) {
        TallGeology geology = geology(level);
        return geology == null ? java.util.List.of()
                : geology.pockets(chunkX, chunkZ).stream().map(geology::describe).toList();
    }

    /**
     * Zero wherever the world has no tall geology.
     */
    @Override
    public double coalGas(Level level, int x, int y, int z) {
        TallGeology geology = geology(level);
        return geology == null ? 0.0 : geology.coalGas(x, y, z);
    }

    @Override
    public @Nullable Aquifer aquifer(Level level, int x, int z) {
        if (level instanceof ServerLevel server) {
            return PlanetWorlds.generator(server)
                    .filter(generator -> generator.model().isTall())
                    .map(generator -> generator.model().relief().geology()
                            .aquifer(x, z, generator.model().tallColumn(x, z)))
                    .orElse(null);
        }
        return null;
    }

    /**
     * Dispatches on the world shape, so callers never branch on it.
     */
    public static Column of(PlanetModel model, int x, int z) {
        return model.isTall()
                ? new Tall(model, x, z, model.tallColumn(x, z))
                : new Classic(model, x, z, model.column(x, z));
    }

    /**
     * Belt wind depends only on z. Within each span of depth blocks, the first half gives true and
     * the second half false. floorMod keeps negative z in range, so z = -1 with depth 1000 gives
     * 999, which falls in the second half.
     */
    static double[] beltWind(double z, int depth) {
        return TallClimate.wind(TallClimate.fromEquator(z, depth),
                Math.floorMod((long) Math.floor(z), depth) < depth / 2.0);
    }

    /**
     * Mean of the climate's windward value over an {@code ACROSS} x {@code ACROSS} grid spanning
     * one {@code TEXEL} centred on the point.
     */
    static double windward(TallClimate climate, double x, double z) {
        // With TEXEL 256 and ACROSS 4 the step is 64, so samples sit at offsets -96, -32, 32 and
        // 96 from the point on each axis.
        double step = TEXEL / (double) ACROSS;
        double sum = 0.0;
        for (int j = 0; j < ACROSS; j++) {
            for (int i = 0; i < ACROSS; i++) {
                sum += climate.windward(
                        x + (i + 0.5) * step - TEXEL / 2.0,
                        z + (j + 0.5) * step - TEXEL / 2.0);
            }
        }
        // This divides by the full 16 samples, so every sample has the same weight.
        return sum / (ACROSS * ACROSS);
    }

    /**
     * Mean ground slope along the wind over one {@code TEXEL}, with ground below {@code sea} raised
     * to it, averaged over {@code LINES} parallel lines. Zero when there is no wind.
     */
    static double windward(DoubleBinaryOperator ground, double x, double z,
                           double east, double south, double sea) {
        double speed = Math.hypot(east, south);
        // Written as a negated comparison so that NaN wind also returns zero. A zero-length wind
        // cannot be normalised.
        if (!(speed > 1.0e-9)) {
            return 0.0;
        }
        double dx = east / speed;
        double dz = south / speed;
        double half = TEXEL / 2.0;
        double sum = 0.0;
        for (int line = 0; line < LINES; line++) {
            // With LINES 2 and TEXEL 256 the lines sit at -64 and +64 blocks to the side of the
            // point.
            double side = ((line + 0.5) / LINES - 0.5) * TEXEL;
            // Here (-dz, dx) is the wind direction turned a quarter, so the lines are offset
            // across the wind, not along it.
            double cx = x - dz * side;
            double cz = z + dx * side;
            // The upwind end is half a TEXEL against the wind. Ground below sea is raised to sea,
            // so seabed depth never counts as slope.
            double up = Math.max(sea, ground.applyAsDouble(cx - dx * half, cz - dz * half));
            double down = Math.max(sea, ground.applyAsDouble(cx + dx * half, cz + dz * half));
            // This is the rise over the whole TEXEL. For example, ground going from 63 to 127
            // gives a slope of 64/256 = 0.25.
            sum += (down - up) / TEXEL;
        }
        return sum / LINES;
    }

    /**
     * River biomes hold fresh water.
     */
    private static boolean river(PlanetBiome biome) {
        return biome == PlanetBiome.RIVER || biome == PlanetBiome.FROZEN_RIVER;
    }

    /**
     * Tall worlds: answers come from the model's tall column.
     */
    record Tall(PlanetModel model, int x, int z, TallColumn c) implements Column {

        @Override
        public int seaLevel() {
            return 63;
        }

        @Override
        public int groundY() {
            return c.ground();
        }

        @Override
        public int waterLevel() {
            return c.waterLevel();
        }

        @Override
        public double airTemperatureC(int y) {
            // Ground below 63 counts as altitude zero, so the lapse is measured from sea level or
            // from the ground top, whichever is higher.
            int surfaceAltitude = Math.max(0, c.ground() - 63);
            return Physics.airTemperatureC(c.airC(), y - 63 - surfaceAltitude);
        }

        @Override
        public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            // Salt and fresh water take different models. Fresh water follows the air above its
            // surface, not the column's sea temperature.
            if (salt) {
                // Water at the column's own surface uses its profile; other salt water is
                // measured down from its own surface.
                return surfaceY == c.waterLevel()
                        ? c.waterTemperatureC(y)
                        : Physics.seaTemperatureC(c.seaC(), Math.max(0, surfaceY - 1 - y));
            }
            return DefaultPlanetFacts.freshWaterC(
                    airTemperatureC(surfaceY), Math.max(0, surfaceY - 1 - y));
        }

        @Override
        public double rockTemperatureC(int y) {
            return c.rockTemperatureC(y);
        }

        @Override
        public boolean salt(int surfaceY) {
            // Salt water needs water in the column with its surface at or below 63, outside river
            // biomes. Water perched above sea level always counts as fresh.
            return c.water() && surfaceY <= 63 && !river(c.biome());
        }

        @Override
        public double humidity() {
            return c.humidity();
        }

        @Override
        public double surfaceAirC() {
            return c.airC();
        }

        @Override
        public double seaSurfaceC() {
            return c.seaC();
        }

        @Override
        public double windEast() {
            return beltWind(z, model.settings().blocksZ())[0];
        }

        @Override
        public double windSouth() {
            return beltWind(z, model.settings().blocksZ())[1];
        }

        @Override
        public double windward() {
            TallRelief relief = model.relief();
            // A tall world without relief has no windward value, so zero is returned.
            return relief == null ? 0.0 : PlanetFactsImpl.windward(relief.climate(), x, z);
        }
    }

    /**
     * Classic worlds: answers come from the model's plain column.
     */
    record Classic(PlanetModel model, int x, int z, PlanetModel.Column c) implements Column {

        @Override
        public int seaLevel() {
            return 63;
        }

        @Override
        public int groundY() {
            return c.height();
        }

        @Override
        public int waterLevel() {
            // A dry column has its water level one block above its ground, the same height
            // surfaceTop takes for land.
            return c.water() ? 63 : c.height() + 1;
        }

        private int surfaceTop() {
            return Math.max(c.height() + 1, waterLevel());
        }

        private double surfaceC() {
            return TallRelief.celsius(c.temperature());
        }

        /**
         * The sea surface follows the surface temperature, clamped between seawater's freezing
         * point and 31 °C.
         */
        private double seaC() {
            return Math.clamp(surfaceC(), -1.9, 31.0);
        }

        @Override
        public double airTemperatureC(int y) {
            // The lapse is measured from the top of water or ground. In an ocean column that is
            // 63, not the seabed.
            return Physics.airTemperatureC(surfaceC(), y - surfaceTop());
        }

        @Override
        public double waterTemperatureC(int y, int surfaceY, boolean salt) {
            if (salt) {
                return Physics.seaTemperatureC(seaC(), Math.max(0, surfaceY - 1 - y));
            }
            return DefaultPlanetFacts.freshWaterC(
                    airTemperatureC(surfaceY), Math.max(0, surfaceY - 1 - y));
        }

        @Override
        public double rockTemperatureC(int y) {
            // Above the ground the rock temperature falls back to the air temperature.
            if (y > c.height()) {
                return airTemperatureC(y);
            }
            // Under water the rock starts from the sea temperature at the floor; on land from
            // the surface.
            double top = c.water()
                    ? Physics.seaTemperatureC(seaC(), 62 - c.height())
                    : surfaceC();
            // The depth is counted from height + 1, so the top ground block is already one block
            // deep.
            return Physics.rockTemperatureC(top, (c.height() + 1) - y, 100.0);
        }

        @Override
        public boolean salt(int surfaceY) {
            return c.water() && surfaceY <= 63 && !river(c.biome());
        }

        @Override
        public double humidity() {
            return c.humidity();
        }

        @Override
        public double surfaceAirC() {
            return surfaceC();
        }

        @Override
        public double seaSurfaceC() {
            return seaC();
        }

        private boolean belts() {
            return model.settings().climate().bands();
        }

        /**
         * Without climate bands there is no belt wind, and NaN says so.
         */
        @Override
        public double windEast() {
            return belts() ? beltWind(z, model.settings().blocksZ())[0] : Double.NaN;
        }

        @Override
        public double windSouth() {
            return belts() ? beltWind(z, model.settings().blocksZ())[1] : Double.NaN;
        }

        /**
         * Sampled from the model's column heights with sea level as the floor; zero without
         * climate bands.
         */
        @Override
        public double windward() {
            if (!belts()) {
                return 0.0;
            }
            double[] wind = beltWind(z, model.settings().blocksZ());
            // Sample points are floored to whole blocks before the model is asked for a column.
            return PlanetFactsImpl.windward((gx, gz) -> model.column((int) Math.floor(gx), (int) Math.floor(gz)).height(),
                    x, z, wind[0], wind[1], 63.0);
        }
    }
}

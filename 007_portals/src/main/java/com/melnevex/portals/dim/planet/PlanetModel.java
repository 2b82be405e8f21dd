package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;

/**
 * The planet as numbers: for every column of the tile, its ground height, water, climate, biome
 * and continent. Pure and thread-safe once built, so the generator, the biome source, the map
 * and the probes all read the same world.
 *
 * <p>Land comes from {@link ContinentModel}, relief from {@link PeriodicField} octaves shaped by
 * the terrain style, rivers from {@link Drainage}; temperature follows latitude bands (or one
 * climate) and cools with altitude.</p>
 */
public final class PlanetModel {

    /**
     * Water fills every y below SEA, so y = 62 is the highest water block.
     */
    public static final int SEA = 63;
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    /** A continent of this planet. */
    public record Continent(int index, String name, int x, int z) {}

    /**
     * One column.
     *
     * @param height      top solid block
     * @param water       whether water stands above the ground (sea or river)
     * @param biome       surface biome
     * @param continent   continent index, -1 at sea
     * @param temperature 0 (frozen) to 1 (tropical), at the surface
     * @param humidity    0 (dry) to 1 (wet)
     * @param cave        the cave biome under this column, or null without caves
     */
    public record Column(int height, boolean water, PlanetBiome biome, int continent,
                         double temperature, double humidity, PlanetBiome cave) {

        /** The biome at height {@code y}: the cave biome deep under the surface, else the surface one. */
        public PlanetBiome biomeAt(int y) {
            // Only blocks more than 24 below the top solid block use the cave biome.
            return cave != null && y < height - 24 ? cave : biome;
        }
    }

    private final PlanetSettings settings;
    private final int bx;
    private final int bz;
    private final ContinentModel land;
    private final PeriodicField hills;
    private final PeriodicField detail;
    private final PeriodicField ridges;
    private final PeriodicField wet;
    private final PeriodicField warmth;
    private final PeriodicField variety;
    private final Drainage drainage;
    private final List<Continent> continents;
    /**
     * This caches the arrival point. Racing first calls may each compute it, but the model is
     * pure, so they store equal arrays; copies are returned so callers cannot change the cache.
     */
    private volatile int[] arrival;

    public PlanetModel(PlanetSettings settings) {
        this.settings = settings;
        this.bx = settings.blocksX();
        this.bz = settings.blocksZ();
        long seed = settings.seed();
        this.land = new ContinentModel(seed, bx, bz, settings.continents(), settings.ocean(), settings.terrain());
        this.hills = new PeriodicField(seed ^ 0x68696c6cL, bx, bz, 256.0, 4, 0.5);
        this.detail = new PeriodicField(seed ^ 0x64657461L, bx, bz, 48.0, 3, settings.terrain().roughness);
        this.ridges = new PeriodicField(seed ^ 0x72696467L, bx, bz, 192.0, 3, 0.5);
        double biomeScale = 160.0 * settings.biomes().scale;
        this.wet = new PeriodicField(seed ^ 0x776574L, bx, bz, biomeScale * 2, 3, 0.5);
        this.warmth = new PeriodicField(seed ^ 0x7761726dL, bx, bz, biomeScale * 2, 2, 0.5);
        this.variety = new PeriodicField(seed ^ 0x76617269L, bx, bz, biomeScale, 2, 0.5);
        // ground and rain read land, hills, detail, ridges, wet and settings. All of these are
        // assigned above this line, so the callbacks find them set even if Drainage calls them
        // while being constructed.
        this.drainage = settings.rivers()
                ? new Drainage(bx, bz, SEA, seed, this::ground, this::rain)
                : null;
        List<Continent> named = new ArrayList<>();
        for (ContinentModel.Site site : land.sites()) {
            named.add(new Continent(site.index(), site.name(), (int) site.x(), (int) site.z()));
        }
        this.continents = List.copyOf(named);
    }

    public PlanetSettings settings() {
        return settings;
    }

    public boolean isTall() {
        return settings.isTall();
    }

    private volatile TallRelief tallRelief;

    /** The relief of a tall planet, built on first use; null for a classic planet. */
    public TallRelief relief() {
        if (!isTall()) {
            return null;
        }
        // Double-checked locking on a volatile field builds the relief at most once.
        TallRelief known = tallRelief;
        if (known == null) {
            synchronized (this) {
                known = tallRelief;
                if (known == null) {
                    tallRelief = known = new TallRelief(settings);
                }
            }
        }
        return known;
    }

    /** The tall column at block {@code (x, z)}; only a tall planet has them. */
    public TallColumn tallColumn(int x, int z) {
        TallRelief tall = relief();
        if (tall == null) {
            throw new IllegalStateException("a classic planet has no tall columns");
        }
        return tall.column(x, z);
    }

    public List<Continent> continents() {
        return continents;
    }

    /** Position along the tile from pole (0) through the equator (0.5) to the other pole (1). */
    public double latitude(int z) {
        // floorMod keeps negative z inside the tile, so z = -1 reads as bz - 1.
        return Math.floorMod(z, bz) / (double) bz;
    }

    /** The column at block {@code (x, z)}; coordinates outside the tile wrap onto it. */
    public Column column(int x, int z) {
        // Sampling at block centres (+0.5) matches the grid the shoreline was chosen from.
        double px = Math.floorMod(x, bx) + 0.5;
        double pz = Math.floorMod(z, bz) + 0.5;
        double ground = ground(px, pz);
        double carved = drainage == null ? ground : drainage.carve(px, pz, ground);
        // The clamp keeps height between -60 and 303, which leaves room for bedrock below and 16
        // blocks above.
        int height = (int) Math.floor(Math.clamp(carved, MIN_Y + 4, MAX_Y - 16));
        // A river is a column that was land before carving and is below sea level after it.
        boolean river = ground >= SEA && carved < SEA;
        boolean water = height < SEA;
        double temperature = temperature(px, pz, height);
        double humidity = Math.clamp(0.5 + 0.6 * wet.at(px, pz) + (water ? 0.1 : 0.0), 0.0, 1.0);
        double landValue = land.land(px, pz);
        // Sea columns belong to no continent.
        int continent = landValue > 0 ? land.nearest(px, pz) : -1;
        PlanetBiome biome = river
                ? (temperature < 0.15 ? PlanetBiome.FROZEN_RIVER : PlanetBiome.RIVER)
                : water ? sea(height, temperature) : land(px, pz, height, temperature, humidity, landValue);
        PlanetBiome cave = settings.caves() ? cave(px, pz, humidity) : null;
        return new Column(height, water, biome, continent, temperature, humidity, cave);
    }

    /**
     * Where a player arrives on this planet: dry land nearest the heart of the first continent,
     * as {x, y, z} with y the first air block.
     */
    public int[] arrival() {
        int[] known = arrival;
        if (known != null) {
            return known.clone();
        }
        // With no continents, the search starts from the tile centre.
        Continent home = continents.isEmpty() ? new Continent(0, "", bx / 2, bz / 2) : continents.getFirst();
        int[] found = null;
        // The search walks square rings every 8 blocks outward from home, up to half the larger
        // tile side. Cells inside a ring are skipped; for example, r = 16 visits the 16 points of
        // a 5 x 5 grid that are not in its inner 3 x 3.
        int step = 8;
        int limit = Math.max(bx, bz) / 2;
        for (int r = 0; r <= limit && found == null; r += step) {
            for (int dz = -r; dz <= r && found == null; dz += step) {
                for (int dx = -r; dx <= r; dx += step) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = Math.floorMod(home.x() + dx, bx);
                    int z = Math.floorMod(home.z() + dz, bz);
                    Column c = column(x, z);
                    if (!c.water()) {
                        found = new int[] {x, c.height() + 1, z};
                        // The break ends the dx loop, and the found check ends the dz and r loops.
                        break;
                    }
                }
            }
        }
        if (found == null) {
            // A water world: arrive on the sea surface at the first continent's heart.
            found = new int[] {Math.floorMod(home.x(), bx), SEA + 1, Math.floorMod(home.z(), bz)};
        }
        arrival = found;
        return found.clone();
    }

    /** Ground height before rivers, at a point inside the tile. */
    double ground(double x, double z) {
        double value = land.land(x, z);
        PlanetSettings.Terrain terrain = settings.terrain();
        if (value < 0) {
            // The sea floor deepens away from the coast, down to about 45 below sea level.
            double depth = Math.min(1.0, -value * 3.0);
            return SEA - 3 - depth * 42.0 + detail.at(x, z) * 4.0;
        }
        // Relief reaches full height 0.4 blob units inland.
        double inland = Math.min(1.0, value * 2.5);
        double rolling = 0.55 + 0.45 * hills.at(x, z);
        double h = SEA + 1 + terrain.relief * inland * rolling + detail.at(x, z) * terrain.relief * 0.25 * inland;
        if (terrain == PlanetSettings.Terrain.MOUNTAINS || terrain == PlanetSettings.Terrain.HILLS) {
            // Ridges rise where the ridge field crosses zero, and only well inland.
            double ridge = 1.0 - Math.abs(ridges.at(x, z)) * 2.0;
            double weight = terrain == PlanetSettings.Terrain.MOUNTAINS ? 1.6 : 0.6;
            h += Math.max(0.0, ridge) * ridge * terrain.relief * weight * Math.max(0.0, inland - 0.3);
        }
        // Land is never lower than SEA + 1, so before carving it is always dry.
        return Math.max(SEA + 1, h);
    }

    /** Rain at a point: wetter air near the equator and where the wet field is high. */
    double rain(double x, double z) {
        return Math.clamp(0.6 + 0.5 * wet.at(x, z), 0.05, 1.2);
    }

    private double temperature(double x, double z, int height) {
        double base;
        if (settings.climate().bands()) {
            // pz lies in the tile, so lat runs from 0 to 1 and base peaks at 1 mid-tile; for
            // example, lat 0.25 gives 0.5.
            double lat = z / bz;
            base = 1.0 - Math.abs(lat - 0.5) * 2.0;
        } else {
            base = settings.climate().temperature;
        }
        // Every 220 blocks above sea level cools by 1.0, so height 173 loses 0.5.
        double lapse = Math.max(0, height - SEA) / 220.0;
        return Math.clamp(base + 0.08 * warmth.at(x, z) - lapse, 0.0, 1.0);
    }

    private static PlanetBiome sea(int height, double t) {
        // Water is deep where the ground is below y = 35.
        return ocean(height < SEA - 28, t);
    }

    /** The ocean for a water temperature {@code t}, deep or shallow; shared with {@link TallRelief}. */
    static PlanetBiome ocean(boolean deep, double t) {
        if (t < 0.15) return deep ? PlanetBiome.DEEP_FROZEN_OCEAN : PlanetBiome.FROZEN_OCEAN;
        if (t < 0.35) return deep ? PlanetBiome.DEEP_COLD_OCEAN : PlanetBiome.COLD_OCEAN;
        if (t < 0.65) return deep ? PlanetBiome.DEEP_OCEAN : PlanetBiome.OCEAN;
        if (t < 0.8) return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.LUKEWARM_OCEAN;
        // Deep water above 0.8 also maps to DEEP_LUKEWARM_OCEAN.
        return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.WARM_OCEAN;
    }

    private PlanetBiome land(double x, double z, int height, double t, double w, double landValue) {
        int above = height - SEA;
        double v = variety.at(x, z);
        // Altitude is checked before the shore and climate tests, so high ground is peaks or
        // slopes whatever its humidity.
        if (above > 95) {
            if (t < 0.25) return w < 0.5 ? PlanetBiome.JAGGED_PEAKS : PlanetBiome.FROZEN_PEAKS;
            return PlanetBiome.STONY_PEAKS;
        }
        if (above > 60) {
            if (t < 0.3) return PlanetBiome.SNOWY_SLOPES;
            return w > 0.55 ? PlanetBiome.GROVE : PlanetBiome.WINDSWEPT_HILLS;
        }
        // Beaches need both low ground (at most 2 above sea) and closeness to the coast (land
        // value under 0.04).
        if (above <= 2 && landValue < 0.04) {
            if (t < 0.15) return PlanetBiome.SNOWY_BEACH;
            return settings.terrain() == PlanetSettings.Terrain.MOUNTAINS ? PlanetBiome.STONY_SHORE : PlanetBiome.BEACH;
        }
        if (t < 0.15) {
            if (v > 0.45) return PlanetBiome.ICE_SPIKES;
            return w < 0.5 ? PlanetBiome.SNOWY_PLAINS : PlanetBiome.SNOWY_TAIGA;
        }
        if (t < 0.35) {
            if (w < 0.4) return PlanetBiome.TAIGA;
            return v > 0 ? PlanetBiome.OLD_GROWTH_SPRUCE_TAIGA : PlanetBiome.OLD_GROWTH_PINE_TAIGA;
        }
        if (t < 0.6) {
            if (w < 0.25) return v > 0.4 ? PlanetBiome.SUNFLOWER_PLAINS : PlanetBiome.PLAINS;
            if (w < 0.45) return v > 0.35 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.FOREST;
            if (w < 0.6) return v > 0.4 ? PlanetBiome.OLD_GROWTH_BIRCH_FOREST : PlanetBiome.BIRCH_FOREST;
            if (w < 0.75) return above > 30 ? PlanetBiome.MEADOW : PlanetBiome.DARK_FOREST;
            return above < 6 ? PlanetBiome.SWAMP : PlanetBiome.FOREST;
        }
        if (t < 0.8) {
            if (w < 0.3) return above > 30 ? PlanetBiome.SAVANNA_PLATEAU : PlanetBiome.SAVANNA;
            if (w < 0.6) return PlanetBiome.SPARSE_JUNGLE;
            return v > 0.4 ? PlanetBiome.CHERRY_GROVE : PlanetBiome.JUNGLE;
        }
        if (w < 0.4) return PlanetBiome.DESERT;
        if (w < 0.55) return v > 0.3 ? PlanetBiome.WOODED_BADLANDS : PlanetBiome.BADLANDS;
        if (w < 0.75) return PlanetBiome.JUNGLE;
        return above < 6 ? PlanetBiome.MANGROVE_SWAMP : PlanetBiome.BAMBOO_JUNGLE;
    }

    private PlanetBiome cave(double x, double z, double humidity) {
        return caveBiome(variety.at(z, x), humidity);
    }

    /** The cave biome for a variety value {@code v} and humidity; shared with {@link TallRelief}. */
    static PlanetBiome caveBiome(double v, double humidity) {
        if (v > 0.45) return PlanetBiome.DEEP_DARK;
        return humidity > 0.6 ? PlanetBiome.LUSH_CAVES : PlanetBiome.DRIPSTONE_CAVES;
    }
}

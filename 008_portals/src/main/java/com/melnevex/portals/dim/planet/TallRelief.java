package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Physics;
import com.melnevex.portals.dim.planet.TallColumn.Province;

/**
 * The relief of a tall planet: continents from the same {@link ContinentModel} the classic worlds
 * use, but with a real ocean floor over a thousand blocks down, coastal ranges where plates meet,
 * uplands and basins inland, mid-ocean ridges and hotspots. Every column is a pure function of
 * the settings and the wrapped position, so the generator, the deposits, the facts and the probes
 * all read the same planet.
 */
public final class TallRelief {

    /** Depth of the abyssal plain below sea level. */
    static final int ABYSS = 1180;
    /** Depth of the shelf's outer edge. */
    static final int SHELF = 140;
    /** Offshore distance, in continent radii, of the shelf edge and of the slope's foot. */
    static final double SHELF_EDGE = 0.06;
    static final double SLOPE_FOOT = 0.22;

    private final PlanetSettings settings;
    private final int bx;
    private final int bz;
    private final double scale;
    private final ContinentModel land;
    private final PeriodicField plates;
    private final PeriodicField hills;
    private final PeriodicField detail;
    private final PeriodicField ranges;
    private final PeriodicField spreading;
    private final PeriodicField plumes;
    private final PeriodicField wet;
    private final PeriodicField warmth;
    private final PeriodicField variety;
    private final TallClimate climate;
    private final TallGeology geology;

    public TallRelief(PlanetSettings settings) {
        this.settings = settings;
        this.bx = settings.blocksX();
        this.bz = settings.blocksZ();
        long seed = settings.seed();
        // Hills are the reference relief; flat planets keep about half of it, mountains twice.
        this.scale = 0.35 + settings.terrain().relief / 40.0;
        this.land = new ContinentModel(seed, bx, bz, settings.continents(), settings.ocean(), settings.terrain());
        this.plates = new PeriodicField(seed ^ 0x706c617465L, bx, bz, 1024.0, 2, 0.5);
        this.hills = new PeriodicField(seed ^ 0x7468696cL, bx, bz, 384.0, 4, 0.5);
        this.detail = new PeriodicField(seed ^ 0x74646574L, bx, bz, 64.0, 3, settings.terrain().roughness);
        this.ranges = new PeriodicField(seed ^ 0x7472616eL, bx, bz, 512.0, 3, 0.5);
        this.spreading = new PeriodicField(seed ^ 0x7370726eL, bx, bz, 768.0, 2, 0.4);
        this.plumes = new PeriodicField(seed ^ 0x706c756dL, bx, bz, 256.0, 2, 0.4);
        double biomeScale = 160.0 * settings.biomes().scale;
        this.wet = new PeriodicField(seed ^ 0x74776574L, bx, bz, biomeScale * 2, 3, 0.5);
        this.warmth = new PeriodicField(seed ^ 0x7477726dL, bx, bz, biomeScale * 2, 2, 0.5);
        this.variety = new PeriodicField(seed ^ 0x74766172L, bx, bz, biomeScale, 2, 0.5);
        // Climate and geology read this relief back. They are built last, so every field they may
        // reach through ground or column is already set.
        this.climate = new TallClimate(this::ground, bz, TallTerrain.SEA);
        this.geology = new TallGeology(seed, bx, bz, this);
    }

    public PlanetSettings settings() {
        return settings;
    }

    public TallClimate climate() {
        return climate;
    }

    public TallGeology geology() {
        return geology;
    }

    /** A 0 (frozen) to 1 (tropical) temperature in °C: -30 °C to 35 °C. */
    public static double celsius(double temperature) {
        // For example, temperature 0.5 gives 2.5 °C.
        return -30.0 + 65.0 * temperature;
    }

    /** The column at block {@code (x, z)}; coordinates outside the tile wrap onto it. */
    public TallColumn column(int x, int z) {
        // The column is sampled at the block's centre, after wrapping.
        double px = Math.floorMod(x, bx) + 0.5;
        double pz = Math.floorMod(z, bz) + 0.5;
        double shore = land.land(px, pz);
        Province province = province(px, pz, shore);
        int ground = TallTerrain.clampGround(ground(px, pz, shore, province));
        // Ground at SEA - 1 still counts as dry, with its water level at SEA.
        boolean water = ground < TallTerrain.SEA - 1;
        int waterLevel = water ? TallTerrain.SEA : ground + 1;
        int altitude = ground - TallTerrain.SEA;

        double fromEquator = TallClimate.fromEquator(pz, bz);
        double base = settings.climate().bands() ? 1.0 - fromEquator : settings.climate().temperature;
        // Air cools by the lapse rate above the sea: a thousand blocks up is 26 °C colder.
        double lapse = Math.max(0, altitude) * Physics.LAPSE_C_PER_KM / 1000.0 / 65.0;
        double temperature = Math.clamp(base + 0.08 * warmth.at(px, pz) - lapse, 0.0, 1.0);
        double airC = celsius(temperature);
        double seaC = settings.climate().bands()
                ? Physics.seaSurfaceTemperatureC(fromEquator)
                : Math.clamp(celsius(base), Physics.SEA_WATER_FREEZING_C, 31.0);
        // Windward slopes catch the rain; the lee lies dry.
        double humidity = Math.clamp(0.5 + 0.5 * wet.at(px, pz) + 3.0 * climate.windward(px, pz)
                + (water ? 0.1 : 0.0), 0.0, 1.0);
        PlanetBiome biome = water ? sea(ground, temperature) : land(px, pz, altitude, temperature, humidity, shore);
        PlanetBiome cave = settings.caves() ? cave(px, pz, humidity) : null;
        return new TallColumn(ground, waterLevel, water, province, shore, temperature, humidity, airC, seaC,
                biome, cave);
    }

    /** The ground height at a point, before clamping; coordinates wrap onto the tile. */
    double ground(double x, double z) {
        // The wrap keeps the fraction, so with bx 1000, x = -0.25 maps to 999.75.
        double px = Math.floorMod((long) Math.floor(x), bx) + (x - Math.floor(x));
        double pz = Math.floorMod((long) Math.floor(z), bz) + (z - Math.floor(z));
        double shore = land.land(px, pz);
        return ground(px, pz, shore, province(px, pz, shore));
    }

    private Province province(double x, double z, double shore) {
        double convergence = plates.at(x, z);
        if (shore >= 0) {
            // An active margin is checked first, so a pressed coast within 0.3 radii is never a
            // passive margin.
            if (shore < 0.3 && convergence > 0.15) return Province.ACTIVE_MARGIN;
            if (shore < 0.12) return Province.PASSIVE_MARGIN;
            return hills.at(x, z) < -0.1 ? Province.BASIN : Province.INTERIOR;
        }
        double off = -shore;
        if (off < SHELF_EDGE * 2.5 && convergence > 0.3) return Province.ARC;
        if (off < SLOPE_FOOT) return Province.PASSIVE_MARGIN;
        if (plumes.at(x, z) > 0.55) return Province.HOTSPOT;
        if (off > SLOPE_FOOT * 1.5 && Math.abs(spreading.at(x, z)) < 0.06) return Province.RIDGE;
        return Province.OCEAN_BASIN;
    }

    private double ground(double x, double z, double shore, Province province) {
        double sea = TallTerrain.SEA;
        double rough = detail.at(x, z);
        if (shore < 0) {
            double off = -shore;
            // The shelf falls gently to its edge, the slope steeply to the abyssal plain.
            double floor;
            if (off < SHELF_EDGE) {
                // The shelf drops from 2 below sea to SHELF below at its edge. Half way out it
                // lies about 72 below.
                floor = sea - 2 - SHELF * (off / SHELF_EDGE);
            } else if (off < SLOPE_FOOT) {
                double t = (off - SHELF_EDGE) / (SLOPE_FOOT - SHELF_EDGE);
                // smooth reaches 1 at SLOPE_FOOT, so the slope meets the abyssal plain without a
                // step.
                floor = sea - SHELF - (ABYSS - SHELF) * smooth(t);
            } else {
                floor = sea - ABYSS + 60.0 * hills.at(x, z);
            }
            floor += rough * 12.0;
            switch (province) {
                // A ridge rises 750 at the spreading line and fades to nothing at |0.06|, where
                // the RIDGE province ends.
                case RIDGE -> floor += 750.0 * (1.0 - Math.abs(spreading.at(x, z)) / 0.06);
                // Plume strength 0.55 adds nothing, while 0.85 or more adds 1240. That lifts the
                // abyssal plain to about 60 above sea, making islands.
                case HOTSPOT -> floor += (ABYSS + 60.0) * smooth((plumes.at(x, z) - 0.55) / 0.3);
                // An arc floor never lies below 60 under sea. The plate factor reaches full
                // strength at 0.55.
                case ARC -> floor = Math.max(floor, sea - 60 + 420.0 * scale
                        * Math.max(0.0, ranges.at(x, z)) * Math.min(1.0, (plates.at(x, z) - 0.3) * 4.0));
                default -> {
                }
            }
            return floor;
        }
        // inland saturates one third of a radius from the coast.
        double inland = Math.min(1.0, shore * 3.0);
        double rolling = 0.55 + 0.45 * hills.at(x, z);
        double h = sea + 2 + (30.0 + 140.0 * inland * rolling) * scale + rough * 18.0 * scale * inland;
        double ridge = Math.max(0.0, 1.0 - Math.abs(ranges.at(x, z)) * 3.0);
        switch (province) {
            case ACTIVE_MARGIN -> {
                // A coastal range rising fast from the shore, highest where the plates press hardest.
                double press = Math.min(1.0, (plates.at(x, z) - 0.15) * 3.0);
                // The range reaches full height within 0.125 radii of the shore. Plate pressure
                // saturates at about 0.48.
                h += 1100.0 * scale * press * Math.min(1.0, shore * 8.0) * (0.35 + 0.65 * ridge * ridge);
            }
            case INTERIOR -> h += 480.0 * scale * ridge * ridge * ridge * Math.max(0.0, inland - 0.4);
            // A basin keeps 35 percent of the height it would have above sea + 3.
            case BASIN -> h = sea + 3 + (h - sea - 3) * 0.35;
            default -> {
            }
        }
        // Land is never lower than the sea surface.
        return Math.max(sea, h);
    }

    private static double smooth(double t) {
        double c = Math.clamp(t, 0.0, 1.0);
        // This is smoothstep: it is flat at both ends and gives 0.5 at t = 0.5.
        return c * c * (3.0 - 2.0 * c);
    }

    private static PlanetBiome sea(int ground, double t) {
        // Water more than 30 blocks deep counts as deep ocean.
        return PlanetModel.ocean(ground < TallTerrain.SEA - 30, t);
    }

    private PlanetBiome land(double x, double z, int altitude, double t, double w, double shore) {
        double v = variety.at(x, z);
        // The height bands are checked before temperature, so a peak gets a peak biome whatever
        // the climate.
        if (altitude > 700) {
            if (t < 0.25) return w < 0.5 ? PlanetBiome.JAGGED_PEAKS : PlanetBiome.FROZEN_PEAKS;
            return PlanetBiome.STONY_PEAKS;
        }
        if (altitude > 380) {
            if (t < 0.3) return PlanetBiome.SNOWY_SLOPES;
            return w > 0.55 ? PlanetBiome.GROVE : PlanetBiome.WINDSWEPT_HILLS;
        }
        if (altitude <= 3 && shore < 0.02) {
            return t < 0.15 ? PlanetBiome.SNOWY_BEACH : PlanetBiome.BEACH;
        }
        if (t < 0.15) {
            if (v > 0.45) return PlanetBiome.ICE_SPIKES;
            return w < 0.5 ? PlanetBiome.SNOWY_PLAINS : PlanetBiome.SNOWY_TAIGA;
        }
        if (t < 0.35) {
            return w < 0.4 ? PlanetBiome.TAIGA : PlanetBiome.OLD_GROWTH_SPRUCE_TAIGA;
        }
        if (t < 0.6) {
            if (w < 0.25) return PlanetBiome.PLAINS;
            if (w < 0.45) return v > 0.35 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.FOREST;
            if (w < 0.6) return PlanetBiome.BIRCH_FOREST;
            if (w < 0.75) return altitude > 120 ? PlanetBiome.MEADOW : PlanetBiome.DARK_FOREST;
            return altitude < 8 ? PlanetBiome.SWAMP : PlanetBiome.FOREST;
        }
        if (t < 0.8) {
            if (w < 0.3) return altitude > 150 ? PlanetBiome.SAVANNA_PLATEAU : PlanetBiome.SAVANNA;
            return w < 0.6 ? PlanetBiome.SPARSE_JUNGLE : PlanetBiome.JUNGLE;
        }
        if (w < 0.4) return PlanetBiome.DESERT;
        if (w < 0.55) return PlanetBiome.BADLANDS;
        return altitude < 8 ? PlanetBiome.MANGROVE_SWAMP : PlanetBiome.JUNGLE;
    }

    private PlanetBiome cave(double x, double z, double humidity) {
        return PlanetModel.caveBiome(variety.at(z, x), humidity);
    }
}

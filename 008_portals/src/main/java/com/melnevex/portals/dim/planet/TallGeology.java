package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.Underground;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * What lies in a tall planet's rock: gas pockets, the coal measures that give off firedamp, and
 * the aquifers under the land. Sites are seeded per wrapped chunk, so a chunk and its copy one
 * planet width away hold the same pocket, and every answer is a pure function of the seed.
 */
public final class TallGeology {

    /** About one chunk in this many holds a gas pocket. */
    static final int POCKET_ONE_IN = 5;
    /** Largest pocket radius, in blocks; a pocket never reaches past the neighbouring chunks. */
    static final int MAX_RADIUS = 9;
    /** Coal measures lie between these depths below the ground. */
    static final int COAL_TOP = 30;
    /**
     * The same depth band bounds coalGas and where firedamp pockets are placed.
     */
    static final int COAL_BOTTOM = 600;

    /**
     * One gas pocket: its gas, centre and radii, the methane, oxygen and carbon dioxide it holds
     * and how far its pressure stands over the rock around it.
     */
    public record PocketSite(Underground.Gas gas, int x, int y, int z, int rx, int ry, int rz,
                             double methane, double oxygen, double carbonDioxide, double overpressureKpa) {
        /** Whether block {@code (bx, by, bz)} lies inside the pocket's ellipsoid. */
        public boolean contains(int bx, int by, int bz) {
            // The radii are never zero: site makes rx and rz at least 3 and ry at least 2.
            double dx = (bx - x) / (double) rx;
            double dy = (by - y) / (double) ry;
            double dz = (bz - z) / (double) rz;
            return dx * dx + dy * dy + dz * dz <= 1.0;
        }
    }

    private final PeriodicNoise noise;
    private final PeriodicField seams;
    private final int chunksX;
    private final int chunksZ;
    private final TallRelief relief;

    TallGeology(long seed, int bx, int bz, TallRelief relief) {
        this.noise = new PeriodicNoise(PeriodicNoise.mix(seed + 0x6A5B0C4DL));
        this.seams = new PeriodicField(seed ^ 0x7365616dL, bx, bz, 96.0, 2, 0.5);
        // This counts whole chunks, at least 1, so floorMod never divides by zero. A tile width
        // that is not a multiple of 16 drops the remainder, e.g. 1000 blocks give 62 chunks.
        this.chunksX = Math.max(1, bx >> 4);
        this.chunksZ = Math.max(1, bz >> 4);
        this.relief = relief;
    }

    /** The gas pockets centred inside chunk {@code (chunkX, chunkZ)}: none or one. */
    public List<PocketSite> pockets(int chunkX, int chunkZ) {
        PocketSite site = site(chunkX, chunkZ);
        return site == null ? List.of() : List.of(site);
    }

    /** The pocket holding block {@code (x, y, z)}, or null where the rock is solid. */
    public @Nullable PocketSite pocketAt(int x, int y, int z) {
        // The shift floors toward negative infinity, so negative coordinates find their own chunk.
        int cx = x >> 4;
        int cz = z >> 4;
        // A pocket is centred 2 to 13 blocks into its chunk and reaches at most MAX_RADIUS, so
        // only the neighbouring chunks can hold one reaching here.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                PocketSite site = site(cx + dx, cz + dz);
                if (site != null && site.contains(x, y, z)) {
                    return site;
                }
            }
        }
        return null;
    }

    /** A pocket as the environment reads it: its mix, overpressure and volume in blocks. */
    public Underground.Pocket describe(PocketSite site) {
        GasMix mix = GasMix.of(site.oxygen(), site.methane(), site.carbonDioxide());
        // This is the ellipsoid volume. For example, radii 3, 2 and 3 give 4/3·π·18 ≈ 75.4,
        // rounded to 75.
        int volume = (int) Math.round(4.0 / 3.0 * Math.PI * site.rx() * site.ry() * site.rz());
        return new Underground.Pocket(site.gas(), site.x(), site.y(), site.z(), site.rx(), site.ry(), site.rz(),
                mix, site.overpressureKpa(), volume);
    }

    /**
     * The methane share the rock at a block gives off into still air: zero outside the coal
     * measures of basins and quiet margins, highest deep in a seam.
     */
    public double coalGas(int x, int y, int z) {
        TallColumn column = relief.column(x, z);
        if (!coalProvince(column.province())) {
            return 0.0;
        }
        // Blocks above the ground get a negative depth and so fall outside the band.
        int depth = column.ground() - y;
        if (depth < COAL_TOP || depth > COAL_BOTTOM) {
            return 0.0;
        }
        // Seams come and go across the basin; deeper coal has held more of its gas.
        double seam = seams.at(x, z);
        if (seam <= 0.0) {
            return 0.0;
        }
        // deeper runs from 0 at COAL_TOP to 1 at COAL_BOTTOM. With seam 1 the methane share goes
        // from 0.006 to 0.02.
        double deeper = (depth - COAL_TOP) / (double) (COAL_BOTTOM - COAL_TOP);
        return 0.02 * seam * (0.3 + 0.7 * deeper);
    }

    /**
     * The aquifer under a dry land column, or null: none under the sea or in crystalline rock.
     * Sedimentary ground holds a water-bearing layer some way down; in basins its head, fed from
     * the higher ground around, can stand over the ground (an artesian well).
     */
    public Underground.@Nullable Aquifer aquifer(int x, int z, TallColumn column) {
        if (column.water()) {
            return null;
        }
        TallColumn.Province p = column.province();
        if (p != TallColumn.Province.BASIN && p != TallColumn.Province.PASSIVE_MARGIN
                && p != TallColumn.Province.INTERIOR) {
            return null;
        }
        // The layer's offsets are hashed per wrapped chunk, so a chunk and its copy one planet
        // width away get the same aquifer. The layer still follows each column's ground.
        long h = noise.hash(Math.floorMod(x >> 4, chunksX), Math.floorMod(z >> 4, chunksZ), 0xA0F);
        int ground = column.ground();
        // top lies 12 to 71 blocks below ground, and bottom 8 to 39 blocks below top.
        int top = ground - 12 - (int) (unit(h, 0) * 60);
        int bottom = top - 8 - (int) (unit(h, 16) * 32);
        // The water table sits under the layer's top in dry country, at it in wet.
        int unsaturated = (int) Math.round((1.0 - column.humidity()) * (top - bottom) * 0.5);
        int waterTop = top - unsaturated;
        // A basin's head lies from 6 below to 7 above the ground, which can make it artesian.
        // Elsewhere it lies 0 to 5 blocks over the water top.
        int headY = p == TallColumn.Province.BASIN
                ? ground - 6 + (int) (unit(h, 32) * 14)
                : waterTop + (int) (unit(h, 32) * 6);
        // The head is never below the water top.
        return new Underground.Aquifer(top, bottom, waterTop, bottom, Math.max(headY, waterTop));
    }

    /** The pocket seeded by chunk {@code (cx, cz)}, if any. */
    @Nullable PocketSite site(int cx, int cz) {
        int tx = Math.floorMod(cx, chunksX);
        int tz = Math.floorMod(cz, chunksZ);
        long h = noise.hash(tx, tz, 0x6A5);
        // unit lies in [0, 1), so a pocket forms when it is below 0.2, about one chunk in five.
        if (unit(h, 0) * POCKET_ONE_IN >= 1.0) {
            return null;
        }
        // The offset comes from the wrapped chunk's hash but is placed in the requested chunk.
        // Each copy of a chunk therefore holds its pocket at the same offset.
        int x = (cx << 4) + 2 + (int) ((h >>> 16) & 0xF) % 12;
        int z = (cz << 4) + 2 + (int) ((h >>> 20) & 0xF) % 12;
        TallColumn column = relief.column(x, z);
        long g = noise.hash(tx, tz, 0x6A6);
        // rx and rz run from 3 to 9, and ry from 2 to 5.
        int rx = 3 + (int) (unit(g, 0) * (MAX_RADIUS - 2));
        int rz = 3 + (int) (unit(g, 16) * (MAX_RADIUS - 2));
        int ry = 2 + (int) (unit(g, 32) * 4);
        boolean coal = coalProvince(column.province());
        // Firedamp in the coal measures, blackdamp (stale, oxygen-poor air) in other rock.
        int top = column.ground() - (coal ? COAL_TOP : 20) - ry;
        int bottom = Math.max(TallTerrain.MIN_Y + 8 + ry, column.ground() - (coal ? COAL_BOTTOM : 900));
        // Ground too close to the world floor leaves no room, and then there is no pocket.
        if (top <= bottom) {
            return null;
        }
        int y = bottom + (int) (unit(g, 48) * (top - bottom));
        int depth = column.ground() - y;
        // Gas held deeper is held harder: about a kilopascal for every ten blocks of rock.
        double overpressure = Math.round(depth / 10.0 * (0.5 + unit(h, 40)) * 10.0) / 10.0;
        if (coal) {
            // Methane is 4 to 40 percent. The rest keeps air's oxygen and carbon dioxide in
            // proportion.
            double methane = 0.04 + 0.36 * unit(h, 24);
            double rest = 1.0 - methane;
            return new PocketSite(Underground.Gas.FIREDAMP, x, y, z, rx, ry, rz,
                    methane, GasMix.AIR.oxygen() * rest, GasMix.AIR_CO2 * rest, overpressure);
        }
        // Blackdamp holds no methane, 5 to 12 percent oxygen and 8 to 20 percent carbon dioxide.
        double oxygen = 0.05 + 0.07 * unit(h, 24);
        double co2 = 0.08 + 0.12 * unit(h, 32);
        return new PocketSite(Underground.Gas.BLACKDAMP, x, y, z, rx, ry, rz, 0.0, oxygen, co2, overpressure);
    }

    private static boolean coalProvince(TallColumn.Province province) {
        return province == TallColumn.Province.BASIN || province == TallColumn.Province.PASSIVE_MARGIN;
    }

    private static double unit(long hash, int shift) {
        // This takes 16 bits from the shift and gives 0 up to 65535/65536, never 1.
        return ((hash >>> shift) & 0xFFFFL) / 65536.0;
    }
}

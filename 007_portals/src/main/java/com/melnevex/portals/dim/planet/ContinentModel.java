package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Where the land lies: continent sites scattered over the tile, each a warped blob, and the sea
 * level of that blob field chosen so the sea covers the requested share of the surface.
 *
 * <p>Everything wraps with the tile, so a continent may lie across the seam.</p>
 */
final class ContinentModel {

    private static final String[] SYLLABLES = {
            "ar", "bel", "cor", "dun", "el", "fen", "gal", "hal", "is", "jor", "kel", "lor", "mar",
            "nor", "ost", "pel", "quen", "ros", "sil", "tor", "ul", "vel", "wen", "yr", "zan", "ae", "mir", "tha"};

    /** One continent: its index, its name and where its heart lies. */
    record Site(int index, String name, double x, double z, double radius) {}

    private final int wx;
    private final int wz;
    private final List<Site> sites;
    private final PeriodicField warpX;
    private final PeriodicField warpZ;
    private final PeriodicField coast;
    private final double coastWeight;
    /** Blob value at the coastline. */
    private final double shoreline;

    ContinentModel(long seed, int wx, int wz, int count, int ocean, PlanetSettings.Terrain terrain) {
        this.wx = wx;
        this.wz = wz;
        PeriodicNoise scatter = new PeriodicNoise(seed ^ 0x636f6e74L);
        double area = (double) wx * wz;
        // Each continent claims about an equal share of the land, so more continents are smaller.
        double land = Math.max(0.05, (100 - ocean) / 100.0);
        // This is a disc holding one continent's share of the land, enlarged by 15%. For example,
        // a 4096 x 4096 tile with ocean 70 and 4 continents gives sqrt(16,777,216 x 0.3 / 4 / pi),
        // about 633, times 1.15, about 728 blocks.
        double radius = Math.sqrt(area * land / count / Math.PI) * 1.15;
        List<Site> placed = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long h = scatter.hash(i, 0, 1);
            // Separate bit ranges of one hash give x in [0, wx), z in [0.15, 0.85) of wz, and a
            // size scale in [0.75, 1.25). This keeps hearts away from the two z ends of the tile.
            double x = (h & 0xFFFFF) / (double) 0x100000 * wx;
            double z = (0.15 + 0.7 * ((h >>> 20) & 0xFFFFF) / (double) 0x100000) * wz;
            double scale = 0.75 + 0.5 * ((h >>> 40) & 0xFFFF) / 65536.0;
            placed.add(new Site(i, name(scatter.hash(i, 1, 2)), x, z, radius * scale));
        }
        this.sites = List.copyOf(placed);
        double wavelength = Math.max(32.0, radius);
        this.warpX = new PeriodicField(seed ^ 0x77617270L, wx, wz, wavelength, 3, 0.5);
        this.warpZ = new PeriodicField(seed ^ 0x7761727aL, wx, wz, wavelength, 3, 0.5);
        this.coast = new PeriodicField(seed ^ 0x636f617374L, wx, wz, Math.max(16.0, radius / 3.0), 4, 0.55);
        // Islands break the blobs apart with a stronger coastline noise.
        this.coastWeight = terrain == PlanetSettings.Terrain.ISLANDS ? 0.75 : 0.3;
        // This must run last, because blob reads the sites, both warp fields, the coast field and
        // coastWeight.
        this.shoreline = shoreline(land);
    }

    /** Shortest signed offset equivalent to {@code d} on a ring of {@code period}: in [-period/2, period/2). */
    static double wrap(double d, double period) {
        // For example, with period 1000, d = 900 gives -100 and d = -600 gives 400.
        double r = (d + period / 2.0) % period;
        if (r < 0) {
            r += period;
        }
        return r - period / 2.0;
    }

    List<Site> sites() {
        return sites;
    }

    /** Positive on land, negative at sea; roughly the distance inland in blob radii. */
    double land(double x, double z) {
        return blob(x, z) - shoreline;
    }

    /** The continent whose heart is nearest (in blob terms), or -1 with none. */
    int nearest(double x, double z) {
        // This uses the same warp as blob but not the coastline noise, so it ranks hearts by reach
        // alone.
        double wxp = x + warp(warpX, x, z);
        double wzp = z + warp(warpZ, x, z);
        int best = -1;
        double bestValue = Double.NEGATIVE_INFINITY;
        for (Site site : sites) {
            double value = reach(site, wxp, wzp);
            if (value > bestValue) {
                bestValue = value;
                best = site.index();
            }
        }
        return best;
    }

    private double blob(double x, double z) {
        double wxp = x + warp(warpX, x, z);
        double wzp = z + warp(warpZ, x, z);
        // Starting at -1 means a tile without sites is sea everywhere, apart from the coast noise.
        double best = -1.0;
        for (Site site : sites) {
            best = Math.max(best, reach(site, wxp, wzp));
        }
        return best + coastWeight * coast.at(x, z);
    }

    private double warp(PeriodicField field, double x, double z) {
        // The warp amplitude is half the first site's radius, and zero when there are no sites.
        return field.at(x, z) * (sites.isEmpty() ? 0.0 : sites.getFirst().radius() * 0.5);
    }

    private double reach(Site site, double x, double z) {
        double dx = wrap(x - site.x(), wx);
        double dz = wrap(z - site.z(), wz);
        // Reach is 1 at the heart and 0 at the site's radius, and it falls linearly beyond.
        // Distance is measured across the wrapping seam.
        return 1.0 - Math.sqrt(dx * dx + dz * dz) / site.radius();
    }

    /** The blob value below which the wanted share of a sample grid lies. */
    private double shoreline(double landShare) {
        // This samples 96 x 96 = 9216 cell centres, the same half-block offset that
        // PlanetModel.column samples at.
        int n = 96;
        double[] values = new double[n * n];
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                values[j * n + i] = blob((i + 0.5) * wx / n, (j + 0.5) * wz / n);
            }
        }
        Arrays.sort(values);
        // For example, a land share of 0.3 picks sorted index round(0.7 x 9216) = 6451, so about
        // 70% of the samples fall below the shoreline.
        int k = Math.clamp(Math.round((1.0 - landShare) * values.length), 0, values.length - 1);
        return values[k];
    }

    private static String name(long hash) {
        // The lowest bit picks 2 or 3 syllables, and each syllable takes the next byte of the
        // hash.
        int syllables = 2 + (int) (hash & 1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < syllables; i++) {
            out.append(SYLLABLES[Math.floorMod(hash >>> (8 + i * 8), SYLLABLES.length)]);
        }
        // Locale.ROOT keeps the capital letter the same whatever the server's default locale is.
        return out.substring(0, 1).toUpperCase(Locale.ROOT) + out.substring(1);
    }
}

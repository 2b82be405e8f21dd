package com.melnevex.portals.dim.planet;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Deep ore deposits of a tall planet: at most one per chunk, seeded from a hash of the wrapped chunk
 * coordinates, with kind and shape chosen from per-province tables by depth.
 */
final class DeepDeposits {
    /** About one chunk in this many seeds a deposit. */
    static final int ONE_IN = 6;

    /** How far, in chunks, a deposit's seeding chunk may lie from a chunk it reaches into. */
    static final int REACH_CHUNKS = 2;

    private final PlanetModel model;
    private final PeriodicNoise noise;
    private final int chunksX;
    private final int chunksZ;
    private final int wx;
    private final int wz;

    /** Tiers, as {@link #tier} returns them. */
    static final int HIGH = 0;
    static final int UPPER = 1;
    static final int MIDDLE = 2;
    static final int LOWER = 3;
    static final int SPECK = 3;

    DeepDeposits(PlanetModel model) {
        this.model = model;
        PlanetSettings s = model.settings();
        this.noise = new PeriodicNoise(PeriodicNoise.mix(s.seed() + 0xDE905175L));
        this.chunksX = s.sizeX();
        this.chunksZ = s.sizeZ();
        this.wx = s.blocksX();
        this.wz = s.blocksZ();
    }

    /** How a deposit occupies its volume. */
    enum Shape {
        /** A mass: a pocket, a pod, a lens. */
        ELLIPSOID,
        /** A thin upright sheet, turned to a bearing. */
        SLAB,
        /** A hollow upright cylinder wall, optionally capped on top. */
        SHELL
    }

    /** Shape, size, height and fill of a deposit. */
    enum Style {
        BLOB(Shape.ELLIPSOID, 7, 5, 4, 4, 0.25),
        POCKET(Shape.ELLIPSOID, 4, 3, 3, 2, 0.30),
        /** The thin trace given to kinds a table row doesn't name. */
        SPECK(Shape.ELLIPSOID, 2, 2, 2, 1, 0.25),
        /** Wide and thin. */
        SEAM(Shape.ELLIPSOID, 14, 8, 2, 1, 0.50),
        REEF(Shape.ELLIPSOID, 14, 8, 1, 0, 0.25),
        LENS(Shape.ELLIPSOID, 10, 8, 2, 2, 0.55),
        PODS(Shape.ELLIPSOID, 5, 3, 3, 2, 0.60),
        /** Tall and thin. */
        VEIN(Shape.SLAB, 22, 8, 22, 16, 0.40),
        /** A tall hollow shell, sometimes capped. */
        STOCK(Shape.SHELL, 16, 12, 60, 40, 0.16);

        final Shape shape;
        final int radius;
        final int radiusSpread;
        final int halfHeight;
        final int halfHeightSpread;
        /** Chance that a block inside the body is mineralised at all. */
        final double fill;

        Style(Shape shape, int radius, int radiusSpread, int halfHeight, int halfHeightSpread, double fill) {
            this.shape = shape;
            this.radius = radius;
            this.radiusSpread = radiusSpread;
            this.halfHeight = halfHeight;
            this.halfHeightSpread = halfHeightSpread;
            this.fill = fill;
        }
    }

    /** A metal in the stone, with its ore blocks. */
    enum Kind {
        COAL(() -> Blocks.COAL_ORE, () -> Blocks.DEEPSLATE_COAL_ORE),
        IRON(() -> Blocks.IRON_ORE, () -> Blocks.DEEPSLATE_IRON_ORE),
        COPPER(() -> Blocks.COPPER_ORE, () -> Blocks.DEEPSLATE_COPPER_ORE),
        GOLD(() -> Blocks.GOLD_ORE, () -> Blocks.DEEPSLATE_GOLD_ORE),
        REDSTONE(() -> Blocks.REDSTONE_ORE, () -> Blocks.DEEPSLATE_REDSTONE_ORE),
        LAPIS(() -> Blocks.LAPIS_ORE, () -> Blocks.DEEPSLATE_LAPIS_ORE),
        EMERALD(() -> Blocks.EMERALD_ORE, () -> Blocks.DEEPSLATE_EMERALD_ORE),
        DIAMOND(() -> Blocks.DIAMOND_ORE, () -> Blocks.DEEPSLATE_DIAMOND_ORE),
        TIN(() -> CoreMaterials.TIN.block(Metal.Form.ORE).get(), () -> CoreMaterials.TIN.block(Metal.Form.DEEPSLATE_ORE).get()),
        LEAD(() -> CoreMaterials.LEAD.block(Metal.Form.ORE).get(), () -> CoreMaterials.LEAD.block(Metal.Form.DEEPSLATE_ORE).get());

        private final Supplier<Block> stone;
        private final Supplier<Block> deepslate;
        private volatile @Nullable BlockState stoneOre;
        private volatile @Nullable BlockState deepOre;

        Kind(Supplier<Block> stone, Supplier<Block> deepslate) {
            this.stone = stone;
            this.deepslate = deepslate;
        }

        /** The ore a block becomes, resolved against what it would otherwise be. */
        BlockState ore(BlockState host) {
            // Only plain stone gets the stone ore; every other host gets the deepslate variant.
            if (host != TallTerrain.STONE) return ore();
            BlockState o = stoneOre;
            // The ore state is resolved on first use, not when the enum loads, since the blocks
            // may not be registered yet; a racing thread only repeats the same lookup.
            if (o == null) stoneOre = o = stone.get().defaultBlockState();
            return o;
        }

        BlockState ore() {
            BlockState o = deepOre;
            if (o == null) deepOre = o = deepslate.get().defaultBlockState();
            return o;
        }
    }

    /**
     * What may form here at this depth, and how common it is relative to its neighbours.
     *
     * @param kind  metal, or {@code null} for a share of rolls that yields no deposit
     * @param style how the volume is shaped
     */
    record Pick(@Nullable Kind kind, int weight, Style style) {}

    /** One deposit: its centre, half-extents, kind and style, and the slab and shell parameters. */
    record Deposit(int x, int y, int z, int rx, int ry, int rz, Kind kind, Style style,
                   int thickness, float cos, float sin, boolean capped) {
        /** Whether this body can reach into the given columns at all. */
        boolean meetsColumns(int minX, int minZ, int maxX, int maxZ) {
            return x + rx >= minX && x - rx <= maxX && z + rz >= minZ && z - rz <= maxZ;
        }

        /** Whether this body can overlap the heights {@code y0..y1}. */
        boolean meetsHeights(int y0, int y1) {
            return y + ry >= y0 && y - ry <= y1;
        }
    }

    /** Deposits that may reach into chunk {@code (cx, cz)}. */
    List<Deposit> near(int cx, int cz) {
        List<Deposit> out = new ArrayList<>(4);
        int minX = cx << 4;
        int minZ = cz << 4;
        // A 5x5 ring of seeding chunks: deposits are centred inside their chunk, so a radius of up
        // to REACH_CHUNKS*16 more blocks can still touch this one.
        for (int dx = -REACH_CHUNKS; dx <= REACH_CHUNKS; dx++) {
            for (int dz = -REACH_CHUNKS; dz <= REACH_CHUNKS; dz++) {
                Deposit d = site(cx + dx, cz + dz);
                // Only a column test here; heights are checked by callers through meetsHeights.
                if (d != null && d.meetsColumns(minX, minZ, minX + 15, minZ + 15)) out.add(d);
            }
        }
        return out;
    }

    /** Whether {@code (x, y, z)} lies inside a deposit's body. */
    boolean inBody(Deposit d, int x, int y, int z) {
        // Every body is bounded by ry vertically whatever its shape, so this early exit holds for
        // all three.
        double dy = (y - d.y()) / (double) d.ry();
        if (dy < -1.0 || dy > 1.0) return false;
        double dx = x - d.x();
        double dz = z - d.z();
        return switch (d.style().shape) {
            case ELLIPSOID -> sq(dx / d.rx()) + dy * dy + sq(dz / d.rz()) <= 1.0;
            case SLAB -> {
                // Rotate into the slab's frame: along runs the bearing and is scaled by rx, across
                // is left in blocks to compare with thickness.
                double along = (dx * d.cos() + dz * d.sin()) / d.rx();
                double across = -dx * d.sin() + dz * d.cos();
                yield sq(along) + dy * dy <= 1.0 && Math.abs(across) <= d.thickness() * 0.5;
            }
            case SHELL -> {
                double r2 = dx * dx + dz * dz;
                double inner = d.rz() - d.thickness();
                // Inside the inner radius only the top part of the shell (above 0.55 of ry)
                // counts, and only when capped.
                yield r2 <= d.rz() * d.rz() && (r2 >= inner * inner || (d.capped() && dy > 0.55));
            }
        };
    }

    private static double sq(double v) {
        return v * v;
    }

    /** The ore deposit {@code d} puts at {@code (x, y, z)}, or {@code null} where the block stays host rock. */
    @Nullable BlockState oreAt(Deposit d, int x, int y, int z, net.minecraft.world.level.block.state.BlockState host) {
        double dy = (y - d.y()) / (double) d.ry();
        if (dy < -1.0 || dy > 1.0) return null;
        double dx = x - d.x();
        double dz = z - d.z();
        boolean core = false;
        switch (d.style().shape) {
            case ELLIPSOID -> {
                double ex = dx / d.rx();
                double ez = dz / d.rz();
                if (ex * ex + dy * dy + ez * ez > 1.0) return null;
            }
            case SLAB -> {
                double along = (dx * d.cos() + dz * d.sin()) / d.rx();
                double across = -dx * d.sin() + dz * d.cos();
                if (along * along + dy * dy > 1.0 || Math.abs(across) > d.thickness() * 0.5) return null;
            }
            case SHELL -> {
                double r2 = dx * dx + dz * dz;
                double radius = d.rz();
                double inner = radius - d.thickness();
                if (r2 > radius * radius) return null;
                // The core is the hollow of the shell; it is kept only for a capped shell's top,
                // which holds gold.
                core = r2 < inner * inner;
                if (core && !(d.capped() && dy > 0.55)) return null;
            }
        }

        // One roll per block decides both mineralisation and raw gold.
        long h = noise.hash(Math.floorMod(x, wx), Math.floorMod(z, wz), y ^ 0x5A17);
        // The top 53 bits scaled by 2^-53 give a uniform double in [0, 1).
        double roll = (h >>> 11) * (1.0 / 0x20000000000000L);
        if (core) {
            // The cap of a shell's core holds only scattered gold.
            return roll < 0.06 ? Kind.GOLD.ore(host) : null;
        }
        // Gold veins now and then hold a block of raw gold.
        if (d.style() == Style.VEIN && d.kind() == Kind.GOLD && roll < 0.004) {
            return Blocks.RAW_GOLD_BLOCK.defaultBlockState();
        }
        return roll < d.style().fill ? d.kind().ore(host) : null;
    }

    /** The deposit seeded by chunk {@code (cx, cz)}, if any, in world block coordinates. */
    @Nullable Deposit site(int cx, int cz) {
        // Chunk coordinates wrap to the planet size before hashing, so a chunk and its copy one
        // planet width away seed the same deposit.
        int tx = Math.floorMod(cx, chunksX);
        int tz = Math.floorMod(cz, chunksZ);
        long h = noise.hash(tx, tz, 0xDE9);
        // The low 16 bits decide whether a site exists: a roll below 1/ONE_IN, so 6 gives about
        // one chunk in six.
        if (unit(h, 0) * ONE_IN >= 1.0) return null;

        // Jitter the centre within the chunk, two blocks in from its edges.
        int x = (cx << 4) + 2 + (int) ((h >>> 16) & 0xF) % 12;
        int z = (cz << 4) + 2 + (int) ((h >>> 20) & 0xF) % 12;
        TallColumn column = model.tallColumn(x, z);

        // Two lanes: a deep one from BOTTOM up to TOP and a high one from HIGH_BOTTOM up, both at least
        // COVER blocks under the ground. A lane thinner than 40 blocks is dropped.
        int roof = column.ground() - COVER;
        // The deep lane ends at TOP or COVER under the ground, whichever is lower; BOTTOM is its
        // floor.
        int deep = Math.min(TOP, roof) - BOTTOM;
        int high = roof - HIGH_BOTTOM;
        if (deep < 40) deep = 0;
        if (high < 40) high = 0;
        if (deep + high == 0) return null;
        // One roll spans both lanes laid end to end, so each lane is chosen in proportion to its
        // height; a dropped lane has length 0 and is never chosen.
        double at = unit(h, 24) * (deep + high);
        boolean up = at >= deep;
        int lo = up ? HIGH_BOTTOM : BOTTOM;
        int ceiling = up ? roof : Math.min(TOP, roof);
        // The offset into the chosen lane, from its own floor.
        int y = lo + (int) (up ? at - deep : at);
        Pick pick = pick(column.province(), y, unit(h, 40));
        if (pick == null) return null;

        // A second hash with its own salt feeds the size, bearing, thickness and cap bits,
        // independent of the bits that placed the site.
        long g = noise.hash(tx, tz, 0xDEA);
        Style style = fit(column, pick, y);
        int r0 = style.radius;
        int radius = r0 + (int) (unit(g, 0) * (style.radiusSpread + 1));
        // Only ellipsoids get a separate z half-extent; slabs and shells reuse the radius, and
        // shells take their radius from rz.
        int rz = style.shape == Shape.ELLIPSOID ? r0 + (int) (unit(g, 16) * (style.radiusSpread + 1)) : radius;
        int rHeight = style.halfHeight + (int) (unit(g, 32) * (style.halfHeightSpread + 1));

        // Skip the site if its lane is too thin for the body; otherwise keep the body inside its lane.
        if (ceiling - rHeight < lo + rHeight) return null;
        y = Math.clamp(y, lo + rHeight, ceiling - rHeight);
        // A bearing in [0, pi) covers every orientation, since a slab turned by pi lies the same.
        double bearing = unit(g, 48) * Math.PI;
        int thickness = switch (style.shape) {
            case ELLIPSOID -> 0;
            case SLAB -> 1 + (int) ((g >>> 8) & 1);
            // Shell walls are 4 to 6 blocks thick; g is unsigned-shifted, so the remainder is
            // never negative.
            case SHELL -> 4 + (int) (((g >>> 8) % 3));
        };
        return new Deposit(x, y, z, radius, rHeight, rz, pick.kind(), style,
                thickness, (float) Math.cos(bearing), (float) Math.sin(bearing),
                ((g >>> 12) & 1L) == 0);
    }

    /** Veins and stocks only form within reach of the ground; deeper they become pockets and blobs. */
    private static Style fit(TallColumn column, Pick pick, int y) {
        return switch (pick.style()) {
            case VEIN -> depth(column, y) <= VEIN_DEPTH ? Style.VEIN : Style.POCKET;
            case STOCK -> depth(column, y) <= STOCK_DEPTH ? Style.STOCK : Style.BLOB;
            default -> pick.style();
        };
    }

    // Deposit lanes: the deep one runs from BOTTOM up to TOP, the high one from HIGH_BOTTOM up; both
    // stay COVER blocks below the ground.
    static final int TOP = -66;
    static final int HIGH_BOTTOM = 321;
    static final int COVER = 24;
    static final int BOTTOM = -1528;

    /** Deepest below the ground a vein still forms. */
    static final int VEIN_DEPTH = 300;

    /** Deepest below the ground a stock still forms. */
    static final int STOCK_DEPTH = 450;

    /**
     * Pick a kind for a site at height {@code y} in {@code province}, given one uniform roll in [0,1);
     * {@code null} where the roll lands on a kind-less entry.
     */
    static @Nullable Pick pick(TallColumn.Province province, int y, double roll) {
        Pick[] row = row(province, y);
        int total = 0;
        for (Pick p : row) total += p.weight();
        // The roll scaled by the row total picks the first entry whose cumulative weight exceeds
        // it.
        double r = roll * total;
        for (Pick p : row) {
            r -= p.weight();
            if (r < 0) return p.kind() == null ? null : p;
        }
        // Reached only if rounding leaves r at or above zero after every entry; falls back to the
        // last entry.
        Pick last = row[row.length - 1];
        return last.kind() == null ? null : last;
    }

    static Pick[] row(TallColumn.Province province, int y) {
        return TABLES.get(province)[tier(y)];
    }

    /** 0 = the high lane, 1 = upper, 2 = middle, 3 = lower. */
    static int tier(int y) {
        // The high tier starts at the high lane floor; a deep-lane site never reaches it, since
        // TOP is below HIGH_BOTTOM.
        if (y >= HIGH_BOTTOM) return 0;
        if (y > -450) return 1;
        if (y > -950) return 2;
        return 3;
    }

    /**
     * One table row from triples of kind, weight and style. Every kind the row does not name is added
     * as a thin {@link Style#SPECK} trace of weight 3.
     */
    private static Pick[] row(Object... homes) {
        List<Pick> out = new ArrayList<>();
        EnumSet<Kind> seen = EnumSet.noneOf(Kind.class);
        // Arguments come in kind, weight, style triples; a null kind is allowed and adds a share
        // that forms nothing.
        for (int i = 0; i < homes.length; i += 3) {
            Kind k = (Kind) homes[i];
            out.add(new Pick(k, (Integer) homes[i + 1], (Style) homes[i + 2]));
            if (k != null) seen.add(k);
        }
        // Every kind not named here still turns up as a rare speck.
        for (Kind k : Kind.values()) {
            // Specks are appended after the named entries, so each adds weight 3 and thins every
            // named share of the row.
            if (!seen.contains(k)) out.add(new Pick(k, 3, Style.SPECK));
        }
        return out.toArray(Pick[]::new);
    }

    private static final Kind COAL = Kind.COAL, IRON = Kind.IRON, COPPER = Kind.COPPER,
            GOLD = Kind.GOLD, REDSTONE = Kind.REDSTONE, LAPIS = Kind.LAPIS, EMERALD = Kind.EMERALD,
            DIAMOND = Kind.DIAMOND, TIN = Kind.TIN, LEAD = Kind.LEAD;

    private static final Style BLOB = Style.BLOB, POCKET = Style.POCKET;
    private static final Style SEAM = Style.SEAM, REEF = Style.REEF, LENS = Style.LENS, PODS = Style.PODS,
            VEIN = Style.VEIN, STOCK = Style.STOCK;

    /** Pick rows per province, one per tier. A {@code null} kind is a weight that yields no deposit. */
    private static final Map<TallColumn.Province, Pick[][]> TABLES = new EnumMap<>(TallColumn.Province.class);
    static {
        // The row is built once and shared by two provinces.
        Pick[] basinHigh = row(IRON, 20, BLOB, LEAD, 15, SEAM, COAL, 10, POCKET);
        TABLES.put(TallColumn.Province.BASIN, new Pick[][]{
                basinHigh,
                row(LEAD, 25, SEAM, IRON, 18, BLOB, COPPER, 12, SEAM, COAL, 10, POCKET),
                row(IRON, 28, BLOB, GOLD, 22, REEF, LEAD, 10, SEAM, REDSTONE, 10, BLOB, COPPER, 8, SEAM),
                row(GOLD, 35, REEF, IRON, 30, BLOB),
        });
        TABLES.put(TallColumn.Province.INTERIOR, new Pick[][]{
                row(TIN, 30, BLOB, IRON, 15, BLOB, REDSTONE, 10, BLOB, LAPIS, 10, POCKET, EMERALD, 8, POCKET, GOLD, 6, POCKET),
                row(IRON, 25, PODS, TIN, 20, BLOB, REDSTONE, 12, BLOB, LAPIS, 12, POCKET, GOLD, 8, REEF),
                row(IRON, 25, BLOB, GOLD, 20, REEF, REDSTONE, 15, BLOB, DIAMOND, 8, POCKET, LAPIS, 8, POCKET, TIN, 8, BLOB),
                row(GOLD, 30, REEF, IRON, 30, BLOB, DIAMOND, 12, POCKET, REDSTONE, 8, BLOB),
        });
        // The passive margin shares the basin's high row.
        TABLES.put(TallColumn.Province.PASSIVE_MARGIN, new Pick[][]{
                basinHigh,
                row(IRON, 22, BLOB, LEAD, 20, SEAM, LAPIS, 14, POCKET, COAL, 10, POCKET),
                row(IRON, 35, BLOB, REDSTONE, 18, BLOB, LAPIS, 12, POCKET, LEAD, 8, SEAM),
                row(IRON, 35, BLOB, GOLD, 25, REEF),
        });
        TABLES.put(TallColumn.Province.ACTIVE_MARGIN, new Pick[][]{
                row(COPPER, 25, BLOB, GOLD, 15, POCKET, LAPIS, 10, POCKET, EMERALD, 8, POCKET, IRON, 8, PODS),
                row(COPPER, 30, LENS, GOLD, 15, POCKET, LEAD, 10, LENS, LAPIS, 10, POCKET, IRON, 8, PODS),
                row(COPPER, 35, LENS, GOLD, 30, POCKET, LAPIS, 10, POCKET),
                row(GOLD, 45, POCKET, COPPER, 35, BLOB),
        });
        // The arc carries copper stocks and gold veins in its upper rows.
        TABLES.put(TallColumn.Province.ARC, new Pick[][]{
                row(COPPER, 12, STOCK, COPPER, 20, BLOB, GOLD, 22, VEIN, EMERALD, 10, POCKET, REDSTONE, 8, BLOB, LAPIS, 6, POCKET, IRON, 6, POCKET),
                row(COPPER, 10, STOCK, COPPER, 25, BLOB, GOLD, 30, VEIN, EMERALD, 10, POCKET, REDSTONE, 8, BLOB),
                row(COPPER, 35, BLOB, GOLD, 40, BLOB),
                row(GOLD, 50, BLOB, COPPER, 35, BLOB),
        });
        // The ridge, hotspot and ocean basin rows don't vary with depth.
        Pick[] ridge = row(COPPER, 50, LENS, GOLD, 15, POCKET, IRON, 10, BLOB, LEAD, 6, LENS);
        TABLES.put(TallColumn.Province.RIDGE, new Pick[][]{ridge, ridge, ridge, ridge});
        Pick[] hotspot = row(IRON, 35, BLOB, COPPER, 25, BLOB, GOLD, 10, VEIN);
        TABLES.put(TallColumn.Province.HOTSPOT, new Pick[][]{hotspot, hotspot, hotspot, hotspot});
        // Iron and copper, with a large kind-less share that yields nothing.
        Pick[] ocean = row(IRON, 20, BLOB, COPPER, 15, LENS, null, 30, BLOB);
        TABLES.put(TallColumn.Province.OCEAN_BASIN, new Pick[][]{ocean, ocean, ocean, ocean});
    }

    /** Whether {@code kind} forms here as more than a speck. */
    static boolean home(TallColumn.Province province, int y, Kind kind) {
        for (Pick p : row(province, y)) {
            // A kind present only as an appended speck does not count as at home.
            if (p.kind() == kind && p.style() != Style.SPECK) return true;
        }
        return false;
    }

    /** Depth below the terrain. */
    private static int depth(TallColumn column, int y) {
        return column.ground() - y;
    }

    private static double unit(long hash, int shift) {
        // Sixteen bits from the given shift give a value in [0, 1) in steps of 1/65536.
        return ((hash >>> shift) & 0xFFFFL) / 65536.0;
    }
}

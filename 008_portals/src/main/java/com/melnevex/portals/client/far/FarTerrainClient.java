package com.melnevex.portals.client.far;

import com.melnevex.portals.far.FarTerrainService;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Far terrain on the client: nested grids of the planet's surface around the camera, each twice
 * as coarse as the one inside it, out to {@link #RADIUS} blocks. Each grid is asked of
 * {@link FarTerrainService}, turned into a mesh (land and water triangles, each point shaded by
 * its height and the local time of day there) and kept until the camera has moved far enough for
 * the grid to be asked for again. The finest grid leaves a hole where loaded chunks stand.
 */
public final class FarTerrainClient {

    /** Points a side of every grid. */
    public static final int SIZE = 65;
    /** Spacing of the finest grid, in blocks. */
    public static final int BASE_CELL = 16;
    /** Grids, each twice as coarse as the last. */
    public static final int LEVELS = 4;
    /** How far the coarsest grid reaches from its centre, in blocks. */
    public static final int RADIUS = BASE_CELL * (SIZE - 1) / 2 << (LEVELS - 1);
    /** A grid is recentred once the camera moves this many of its cells. */
    static final int SNAP_CELLS = 8;
    /** Ticks after which an unanswered request is sent again. */
    static final int RETRY_TICKS = 100;
    /** Bytes of one mesh vertex: position (3 floats) and colour (4 bytes). */
    static final int VERTEX_BYTES = 16;

    /**
     * volatile so that a switch made on another thread is seen by the tick and frame handlers.
     */
    private static volatile boolean enabled = true;
    /**
     * Indexed by level, 0 being the finest grid. WANTED is the grid to show around the camera now.
     */
    private static final Grid[] WANTED = new Grid[LEVELS];
    private static final Mesh[] MESHES = new Mesh[LEVELS];
    /**
     * The finer grid each mesh was cut around when it was built. built() compares it with what is
     * wanted now.
     */
    private static final Grid[] INNER = new Grid[LEVELS];
    /**
     * The tick each level was last asked for.
     */
    private static final long[] ASKED = new long[LEVELS];
    private static long ticks;
    private static FarDaylight daylight = FarDaylight.NOON;
    private static int coverChunks;

    // Counters since the last reset.
    private static double buildMs;
    private static double uploadMs;
    private static int uploads;
    private static long prepareNanos;
    private static long drawNanos;
    private static int frames;
    private static int draws;

    private FarTerrainClient() {}

    public static void init(IEventBus bus) {
        bus.addListener(FarTerrainClient::registerPackets);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post event) -> frame());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> reset());
        FarTerrainProbe.register();
    }

    private static void registerPackets(RegisterClientPayloadHandlersEvent event) {
        event.register(FarTerrainService.Grid.TYPE, FarTerrainClient::accept);
    }

    /** Turns far terrain on or off; off drops every grid, on asks for them afresh. */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            reset();
        }
    }

    /** Whether every grid is built around where the camera now is. */
    public static boolean settled() {
        for (int level = 0; level < LEVELS; level++) {
            if (WANTED[level] == null || !built(level, WANTED[level])) {
                return false;
            }
        }
        return true;
    }

    /** Whether the level's mesh is of {@code wanted} and cut around the finer grid now wanted. */
    private static boolean built(int level, Grid wanted) {
        Mesh mesh = MESHES[level];
        return mesh != null && mesh.grid.equals(wanted)
                && (level == 0 || WANTED[level - 1].equals(INNER[level]));
    }

    /** Clears the timing and upload counters. */
    public static void resetCounters() {
        buildMs = 0;
        uploadMs = 0;
        uploads = 0;
        prepareNanos = 0;
        drawNanos = 0;
        frames = 0;
        draws = 0;
    }

    public static FarDaylight daylight() {
        return daylight;
    }

    /** The figures of the grids held now and the counters since the last reset. */
    public static Status status() {
        int vertices = 0;
        int triangles = 0;
        int water = 0;
        long bytes = 0;
        int[] cells = new int[LEVELS];
        for (int level = 0; level < LEVELS; level++) {
            Mesh mesh = MESHES[level];
            // Example: 16, 32, 64 and 128 blocks for levels 0 to 3.
            cells[level] = BASE_CELL << level;
            if (mesh != null) {
                vertices += mesh.vertices;
                triangles += mesh.triangles;
                water += mesh.waterTriangles;
                bytes += mesh.bytes();
            }
        }
        // At least 1, so the per-frame averages never divide by zero.
        double perFrame = Math.max(1, frames);
        return new Status(SIZE, SIZE, BASE_CELL, RADIUS, LEVELS, cells, vertices, triangles, water, bytes,
                buildMs, uploadMs, prepareNanos / 1000.0 / perFrame, drawNanos / 1000.0 / perFrame,
                coverChunks, uploads, draws);
    }

    /** Drops every grid and request. */
    static void reset() {
        Arrays.fill(WANTED, null);
        Arrays.fill(MESHES, null);
        Arrays.fill(ASKED, 0L);
    }

    private static void tick() {
        // Ticks count even while far terrain is off, so retry times stay measured in real ticks.
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        if (!enabled || mc.level == null || mc.player == null) {
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        daylight = FarDaylight.of(mc.level, eye.x);
        int rd = mc.options.getEffectiveRenderDistance();
        // Render distance 12 covers 25 × 25 = 625 chunks.
        coverChunks = (2 * rd + 1) * (2 * rd + 1);
        Identifier dimension = mc.level.dimension().identifier();
        for (int level = 0; level < LEVELS; level++) {
            Grid wanted = around(dimension, eye.x, eye.z, level);
            boolean have = built(level, wanted);
            // A grid counts as asked only if it is the same one and was asked less than
            // RETRY_TICKS ago. A grid that moved is asked for at once.
            boolean asked = wanted.equals(WANTED[level]) && ticks - ASKED[level] < RETRY_TICKS;
            // Set before the request goes out, so the answer matches WANTED when it arrives.
            WANTED[level] = wanted;
            if (!have && !asked) {
                ASKED[level] = ticks;
                ClientPacketDistributor.sendToServer(new FarTerrainService.Request(dimension,
                        wanted.originX(), wanted.originZ(), wanted.cell(), SIZE));
            }
        }
    }

    /** The grid of {@code level} wanted around a camera at {@code (x, z)}. */
    static Grid around(Identifier dimension, double x, double z, int level) {
        int cell = BASE_CELL << level;
        int snap = cell * SNAP_CELLS;
        int half = cell * (SIZE - 1) / 2;
        int cx = Math.floorDiv((int) Math.floor(x), snap) * snap;
        int cz = Math.floorDiv((int) Math.floor(z), snap) * snap;
        // Level 0 has cell 16, snap 128 and half 512. A camera at x = 300 snaps to 256, giving
        // origin -256 and a grid from -256 to 768. floorDiv makes x = -1 snap to -128, not 0.
        return new Grid(dimension, cx - half, cz - half, cell);
    }

    static void accept(FarTerrainService.Grid payload, IPayloadContext context) {
        // Answers of another size are dropped, since meshes and holes assume SIZE points a side.
        if (payload.size() != SIZE) {
            return;
        }
        Grid grid = new Grid(payload.dimension(), payload.originX(), payload.originZ(), payload.cell());
        for (int level = 0; level < LEVELS; level++) {
            // Only an answer for a grid wanted now is kept. Answers for positions the camera has
            // left are dropped.
            if (grid.equals(WANTED[level])) {
                long start = System.nanoTime();
                // The finer grid wanted at build time is also stored in INNER, so a later move of
                // it shows up in built().
                Grid inner = level == 0 ? null : WANTED[level - 1];
                Mesh mesh = Mesh.build(payload, inner, daylight);
                long built = System.nanoTime();
                MESHES[level] = mesh;
                INNER[level] = inner;
                // The ask is answered, so asking again, as a new hole needs, is not held back.
                ASKED[level] = ticks - RETRY_TICKS;
                buildMs += (built - start) / 1e6;
                uploadMs += (System.nanoTime() - built) / 1e6;
                uploads++;
                return;
            }
        }
    }

    /** Per frame: the meshes to draw, in camera space, coarsest first. */
    private static void frame() {
        if (!enabled) {
            return;
        }
        long start = System.nanoTime();
        int ready = 0;
        for (Mesh mesh : MESHES) {
            if (mesh != null && mesh.triangles > 0) {
                ready++;
            }
        }
        long prepared = System.nanoTime();
        prepareNanos += prepared - start;
        draws += ready;
        drawNanos += System.nanoTime() - prepared;
        frames++;
    }

    /** One grid: its level's spacing and first point. */
    record Grid(Identifier dimension, int originX, int originZ, int cell) {}

    /** A built mesh of one grid. */
    static final class Mesh {
        final Grid grid;
        final float[] positions;
        final int[] colours;
        final int vertices;
        final int triangles;
        final int waterTriangles;

        private Mesh(Grid grid, float[] positions, int[] colours, int triangles, int waterTriangles) {
            this.grid = grid;
            this.positions = positions;
            this.colours = colours;
            this.vertices = colours.length;
            this.triangles = triangles;
            this.waterTriangles = waterTriangles;
        }

        long bytes() {
            // A full grid has 65 × 65 = 4225 vertices (67600 bytes) and 64 × 64 × 2 = 8192
            // triangles (98304 bytes).
            return (long) vertices * VERTEX_BYTES + (long) triangles * 3 * Integer.BYTES;
        }

        /**
         * Builds the mesh of a grid: two triangles a cell, except cells lying inside the finer grid
         * {@code inner} (which draws them itself). Water cells lie flat at sea level.
         */
        static Mesh build(FarTerrainService.Grid payload, @Nullable Grid inner, FarDaylight light) {
            int size = payload.size();
            int cell = payload.cell();
            float[] positions = new float[size * size * 3];
            int[] colours = new int[size * size];
            for (int gz = 0; gz < size; gz++) {
                for (int gx = 0; gx < size; gx++) {
                    int i = gz * size + gx;
                    int ground = payload.ground(gx, gz);
                    boolean water = payload.water(gx, gz);
                    double x = payload.originX() + (double) gx * cell;
                    positions[i * 3] = (float) x;
                    // Water lies flat at 63. Land sits one block above its ground value.
                    positions[i * 3 + 1] = water ? 63.0F : ground + 1.0F;
                    positions[i * 3 + 2] = (float) (payload.originZ() + (double) gz * cell);
                    // Each point is lit by its own column's local time, so a wide grid darkens
                    // toward the side where it is night.
                    colours[i] = shade(ground, water, FarDaylight.brightness(light.tickAt(x)));
                }
            }
            int triangles = 0;
            int water = 0;
            for (int gz = 0; gz < size - 1; gz++) {
                for (int gx = 0; gx < size - 1; gx++) {
                    int x0 = payload.originX() + gx * cell;
                    int z0 = payload.originZ() + gz * cell;
                    // Skipped cells are drawn by the finer grid.
                    if (inner != null && covers(inner, x0, z0, cell)) {
                        continue;
                    }
                    triangles += 2;
                    // A cell with any water corner counts as water.
                    if (payload.water(gx, gz) || payload.water(gx + 1, gz)
                            || payload.water(gx, gz + 1) || payload.water(gx + 1, gz + 1)) {
                        water += 2;
                    }
                }
            }
            Grid grid = new Grid(payload.dimension(), payload.originX(), payload.originZ(), cell);
            return new Mesh(grid, positions, colours, triangles, water);
        }

        /** Whether the cell at {@code (x0, z0)} lies wholly inside the finer grid. */
        static boolean covers(Grid inner, int x0, int z0, int cell) {
            // An inner grid of cell 16 spans 1024 blocks. A cell only partly inside it is still
            // drawn.
            int span = inner.cell() * (SIZE - 1);
            return x0 >= inner.originX() && x0 + cell <= inner.originX() + span
                    && z0 >= inner.originZ() && z0 + cell <= inner.originZ() + span;
        }

        /** ARGB colour of a point: sea blue, lowland green, highland grey, peaks white, dimmed at night. */
        static int shade(int ground, boolean water, float brightness) {
            int rgb;
            if (water) {
                // Water deeper than -200 is drawn darker.
                rgb = ground < -200 ? 0x1A3A6E : 0x3F76E4;
            } else if (ground < 200) {
                rgb = 0x5F9E3C;
            } else if (ground < 700) {
                rgb = 0x7A7A72;
            } else {
                rgb = 0xF0F4F8;
            }
            // Each channel is scaled by brightness, which stays within 0.2..1, so the values stay
            // within 0..255.
            int r = Math.round(((rgb >> 16) & 0xFF) * brightness);
            int g = Math.round(((rgb >> 8) & 0xFF) * brightness);
            int b = Math.round((rgb & 0xFF) * brightness);
            // Always fully opaque.
            return 0xFF000000 | r << 16 | g << 8 | b;
        }
    }

    /** The figures {@link #status()} reports. */
    public record Status(int gridWidth, int gridHeight, int cell, int radius, int levels, int[] levelCells,
                         int vertices, int triangles, int waterTriangles, long meshBytes, double buildMs,
                         double uploadMs, double prepareUs, double drawUs, long coverChunks, int uploads,
                         int draws) {}
}

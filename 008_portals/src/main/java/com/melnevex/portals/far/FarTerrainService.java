package com.melnevex.portals.far;

import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * The server side of far terrain: a client asks for a grid of the planet's surface around a
 * centre, coarser than chunks and far past the render distance, and gets back the ground height
 * and water of every grid point. The heights come straight from the planet's model (classic or
 * tall), so far terrain needs no chunk to be generated.
 */
public final class FarTerrainService {

    /** Most grid points a side of one grid may have. */
    public static final int MAX_SIZE = 129;
    /** Finest and coarsest grid spacing, in blocks. */
    public static final int MIN_CELL = 4;
    public static final int MAX_CELL = 512;
    /** Ground heights are sent offset by this, so every tall-world height packs into 15 bits. */
    static final int HEIGHT_BIAS = 8192;

    /** Requests one player may make per second: every grid of a few recentrings. */
    public static final int REQUESTS_PER_SECOND = 16;

    /**
     * Shared by all players and keyed by UUID: 16 requests per one-second window.
     */
    static final Budget BUDGET = new Budget(REQUESTS_PER_SECOND, 1_000_000_000L);

    private FarTerrainService() {}

    public static void install(IEventBus modBus) {
        modBus.addListener(FarTerrainService::register);
        // Drops a player's window on logout, so the map only holds players who are still online.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> BUDGET.forget(event.getEntity().getUUID()));
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Payload version string; both directions are registered under it.
        event.registrar("1")
                .playToServer(Request.TYPE, Request.STREAM_CODEC, FarTerrainService::onRequest)
                .playToClient(Grid.TYPE, Grid.STREAM_CODEC);
    }

    /** Answers a request for the level the player stands in; other levels are not asked about. */
    static void onRequest(Request request, IPayloadContext context) {
        // Only a server player in a server level is answered. Anything else gets no reply.
        if (!(context.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Sampling a grid costs thousands of column evaluations; a client asking faster than its
        // grids could move is refused rather than let it stall the server.
        if (!BUDGET.allow(player.getUUID(), System.nanoTime())) {
            return;
        }
        Grid grid = answer(level, request);
        if (grid != null) {
            PacketDistributor.sendToPlayer(player, grid);
        }
    }

    /** The grid for a request in {@code level}, or null where the level is no planet or the request is malformed. */
    static @Nullable Grid answer(ServerLevel level, Request request) {
        // A request must name the level the player is in, so no grid is sampled for any other
        // level.
        if (!level.dimension().identifier().equals(request.dimension()) || !request.valid()) {
            return null;
        }
        // A level without a planet generator yields null, and nothing is sent.
        return PlanetWorlds.generator(level)
                .map(generator -> sample(generator.model(), request))
                .orElse(null);
    }

    /** Samples the model's surface at every point of the requested grid. */
    public static Grid sample(PlanetModel model, Request request) {
        int size = request.size();
        int cell = request.cell();
        // Two bytes a point. At the largest size of 129 that is 33,282 bytes.
        byte[] samples = new byte[size * size * 2];
        int i = 0;
        // Row by row, z outer and x inner, which is the order Grid.packed reads: index (gz * size
        // + gx) * 2.
        for (int gz = 0; gz < size; gz++) {
            for (int gx = 0; gx < size; gx++) {
                Surface surface = surface(model, request.originX() + gx * cell, request.originZ() + gz * cell);
                int packed = pack(surface.ground(), surface.water());
                // High byte first, which is the order Grid.packed reassembles.
                samples[i++] = (byte) (packed >> 8);
                samples[i++] = (byte) packed;
            }
        }
        return new Grid(request.dimension(), request.originX(), request.originZ(), cell, size, samples);
    }

    /** The top of a column: its ground and whether water stands over it. */
    public record Surface(int ground, boolean water) {}

    /** The surface of the planet at block {@code (x, z)}, on either world shape. */
    public static Surface surface(PlanetModel model, int x, int z) {
        if (model.isTall()) {
            TallColumn column = model.tallColumn(x, z);
            return new Surface(column.ground(), column.water());
        }
        PlanetModel.Column column = model.column(x, z);
        return new Surface(column.height(), column.water());
    }

    static int pack(int ground, boolean water) {
        // For ground 63 with water: (63 + 4096) << 1 | 1 = 8319, sent as bytes 0x20, 0x7F. Heights
        // past ±4096 saturate instead of wrapping.
        return ((Math.clamp(ground, -HEIGHT_BIAS / 2, HEIGHT_BIAS / 2 - 1) + HEIGHT_BIAS / 2) << 1) | (water ? 1 : 0);
    }

    /**
     * Client to server: the grid wanted, its first point at {@code (originX, originZ)} and
     * {@code size} points a side, {@code cell} blocks apart.
     */
    public record Request(Identifier dimension, int originX, int originZ, int cell, int size)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("melnevex_portals", "far_terrain_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Request::dimension,
                ByteBufCodecs.VAR_INT, Request::originX,
                ByteBufCodecs.VAR_INT, Request::originZ,
                ByteBufCodecs.VAR_INT, Request::cell,
                ByteBufCodecs.VAR_INT, Request::size,
                Request::new);

        /** Whether the server will answer it: a sane size and spacing. */
        public boolean valid() {
            // Size 2..129 points and cell 4..512 blocks, so one grid spans at most 128 × 512 =
            // 65,536 blocks a side.
            return size >= 2 && size <= MAX_SIZE && cell >= MIN_CELL && cell <= MAX_CELL;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server to client: the surface of one grid, two bytes a point, row by row. */
    public record Grid(Identifier dimension, int originX, int originZ, int cell, int size, byte[] samples)
            implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Grid> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("melnevex_portals", "far_terrain"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Grid> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Grid::dimension,
                ByteBufCodecs.VAR_INT, Grid::originX,
                ByteBufCodecs.VAR_INT, Grid::originZ,
                ByteBufCodecs.VAR_INT, Grid::cell,
                ByteBufCodecs.VAR_INT, Grid::size,
                ByteBufCodecs.BYTE_ARRAY, Grid::samples,
                Grid::new);

        public Grid {
            // Holds for every grid built by sample. A decoded grid whose byte array has the wrong
            // length throws here instead.
            if (samples.length != size * size * 2) {
                throw new IllegalArgumentException("a far terrain grid of " + size + " a side needs "
                        + size * size * 2 + " bytes, not " + samples.length);
            }
        }

        private int packed(int gx, int gz) {
            int i = (gz * size + gx) * 2;
            // The masks undo Java's sign extension of bytes, so values of 0x80 and above read as
            // positive.
            return ((samples[i] & 0xFF) << 8) | (samples[i + 1] & 0xFF);
        }

        /** Ground height at grid point {@code (gx, gz)}. */
        public int ground(int gx, int gz) {
            // Shifting drops the water bit, then the bias comes off: 8319 >> 1 = 4159, and 4159 -
            // 4096 = 63.
            return (packed(gx, gz) >> 1) - HEIGHT_BIAS / 2;
        }

        /** Whether water stands over grid point {@code (gx, gz)}. */
        public boolean water(int gx, int gz) {
            return (packed(gx, gz) & 1) != 0;
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** At most {@code limit} requests per player in any window of {@code windowNanos}. */
    static final class Budget {
        private final int limit;
        private final long windowNanos;
        private final java.util.Map<java.util.UUID, long[]> windows = new java.util.concurrent.ConcurrentHashMap<>();

        Budget(int limit, long windowNanos) {
            this.limit = limit;
            this.windowNanos = windowNanos;
        }

        /** Counts a request at {@code now}; false once the player's window is spent. */
        boolean allow(java.util.UUID player, long now) {
            // computeIfAbsent is atomic per key here, so a player's first requests share one
            // window, which starts at now with a count of 0.
            long[] window = windows.computeIfAbsent(player, id -> new long[] {now, 0});
            // Locks the player's own window, so the reset and the increment happen together when
            // requests arrive on several threads.
            synchronized (window) {
                // Compares by subtraction, which is the form that stays correct for
                // System.nanoTime values.
                if (now - window[0] >= windowNanos) {
                    window[0] = now;
                    window[1] = 0;
                }
                // Refused requests still count. The 17th request within a second is refused, and
                // so is every later one until the window restarts.
                return ++window[1] <= limit;
            }
        }

        void forget(java.util.UUID player) {
            windows.remove(player);
        }
    }
}

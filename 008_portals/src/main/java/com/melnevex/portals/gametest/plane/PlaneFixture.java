package com.melnevex.portals.gametest.plane;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommands;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.dim.RuntimeDimensionManager;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalFrames;
import com.melnevex.portals.portal.Vec3d;
import com.melnevex.portals.portal.plane.PortalPlane;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Shared building and ownership of the plane GameTests.
 *
 * <p>These tests cross a boundary between two worlds. The fixture creates those worlds, forces
 * their chunks to stay loaded and reports through {@link #ready()} once they are ticking.
 *
 * <p>The portal links and worlds it creates are removed again by {@link #release()}, which runs
 * from {@code helper.onEachTick} shortly before the time limit as well as on success, so a failing
 * assertion that aborts the sequence still cleans up.
 */
final class PlaneFixture {

    /** A vertical doorway, described independently of the plane derived from it. */
    record Door(ServerLevel level, BlockPos bottom, Direction facing, PortalFrame frame, Identifier id) {

        Direction across() {
            return facing.getClockWise();
        }

        /** The aperture cell at {@code lateral} blocks across, {@code up} blocks above the floor. */
        BlockPos cell(final int lateral, final int up) {
            return bottom.relative(across(), lateral).above(up);
        }

        BlockPos front(final int lateral, final int up, final int depth) {
            return cell(lateral, up).relative(facing, depth);
        }

        BlockPos behind(final int lateral, final int up, final int depth) {
            return cell(lateral, up).relative(facing.getOpposite(), depth);
        }

    }

    private static final AtomicLong SERIAL = new AtomicLong();

    final GameTestHelper helper;
    final MinecraftServer server;
    private final RuntimeDimensionManager dimensions = new RuntimeDimensionManager();
    private final List<Identifier> worlds = new ArrayList<>();
    private final List<Identifier> doorways = new ArrayList<>();
    private final List<ServerLevel> forcedLevels = new ArrayList<>();
    private final List<ChunkPos> forcedChunks = new ArrayList<>();
    private boolean released;

    private PlaneFixture(final GameTestHelper helper) {
        this.helper = helper;
        this.server = helper.getLevel().getServer();
    }

    /**
     * Open a fixture, and arrange for its worlds to be torn down on every exit path — success,
     * assertion failure, or timeout.
     */
    static PlaneFixture open(final GameTestHelper helper, final int maxTicks) {
        final PlaneFixture fixture = new PlaneFixture(helper);
        // Release a few ticks before the time limit, so a sequence that never succeeds still cleans up.
        helper.onEachTick(() -> {
            if (helper.getTick() >= maxTicks - 3) {
                fixture.release();
            }
        });
        return fixture;
    }

    /** A new void world for the test, with two of its chunks kept loaded. */
    ServerLevel world(final String purpose) {
        Identifier id = Identifier.fromNamespaceAndPath(
                "melnevex_portals",
                "gametest_plane_" + purpose + "_" + SERIAL.incrementAndGet() + "_"
                        + UUID.randomUUID().toString().substring(0, 8));
        // The seed mixes a constant with the world id's hash, so each test world gets its own
        // seed.
        DimensionDefinition definition =
                new DimensionDefinition(id, PortalCommands.DEFAULT_TYPE, GeneratorSpec.voidWorld(0x504c414eL ^ id.hashCode()), 0);
        ServerLevel level = dimensions.createAndRecord(server, definition)
                .orElseThrow(() -> new IllegalStateException("the test world " + id + " was not created"));
        worlds.add(id);
        // Chunk 0 holds the doorway built at x 4 to 8, and chunk 2 covers blocks 32 to 47 along x;
        // only those two are forced.
        force(level, 0, 0);
        force(level, 2, 0);
        return level;
    }

    private void force(final ServerLevel level, final int chunkX, final int chunkZ) {
        level.setChunkForced(chunkX, chunkZ, true);
        // Forcing alone only schedules generation for a later tick, so the chunk is fetched here
        // to build in it at once.
        level.getChunk(chunkX, chunkZ); // generate now; forcing alone schedules the work for a tick
        // forcedLevels and forcedChunks are parallel lists: entry i of one always belongs to entry
        // i of the other, and ready() and release() rely on that.
        this.forcedLevels.add(level);
        this.forcedChunks.add(new ChunkPos(chunkX, chunkZ));
    }

    /** True once the chunks that spawning happens in are actually ticking. */
    boolean ready() {
        for (int i = 0; i < this.forcedLevels.size(); i++) {
            ServerLevel level = this.forcedLevels.get(i);
            ChunkPos chunk = this.forcedChunks.get(i);
            // The centre of the chunk at y 64 is tested, the height the doorways are built at.
            if (!level.isPositionEntityTicking(chunk.getMiddleBlockPosition(64))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Place a three-wide, three-tall doorway on a stone base, and describe it geometrically.
     */
    Door door(final ServerLevel level, final BlockPos bottom, final Direction facing) {
        Direction across = facing.getClockWise();
        // The stone floor spans nine blocks across, from three behind the plane to eight in front,
        // one block below the doorway bottom.
        for (int lateral = -4; lateral <= 4; lateral++) {
            for (int depth = -3; depth <= 8; depth++) {
                set(level, bottom.relative(across, lateral).relative(facing, depth).below(),
                        Blocks.STONE.defaultBlockState());
            }
        }
        // Side posts stand two blocks off centre, from one below the floor to three above, leaving
        // a three-wide, three-tall opening between them.
        for (int up = -1; up <= 3; up++) {
            set(level, bottom.relative(across, -2).above(up), Blocks.STONE.defaultBlockState());
            set(level, bottom.relative(across, 2).above(up), Blocks.STONE.defaultBlockState());
        }
        for (int lateral = -2; lateral <= 2; lateral++) {
            set(level, bottom.relative(across, lateral).above(3), Blocks.STONE.defaultBlockState());
        }
        // The frame is three by three, matching the opening the stone posts and lintel leave.
        PortalFrame frame = PortalFrames.uprightAt(bottom, facing, 3.0, 3.0);
        Identifier id = Identifier.fromNamespaceAndPath(
                "melnevex_portals",
                "gametest_plane_door_" + SERIAL.incrementAndGet() + "_" + UUID.randomUUID().toString().substring(0, 8));
        return new Door(level, bottom.immutable(), facing, frame, id);
    }

    /**
     * Place a lying 3×3 doorway inside a ring of stone, and describe it as horizontal.
     */
    Door flatDoor(final ServerLevel level, final BlockPos centre, final Direction facing) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only the outer ring at distance two is stone, so the inner 3×3 stays open as the
                // aperture.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    set(level, centre.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
                }
            }
        }
        // The region covers the inner 3×3 corner to corner, one block either side of the centre,
        // with the facing as its normal.
        PortalFrame frame = PortalFrames.fromRegion(
                        Vec3d.of(centre.getX() - 1, centre.getY(), centre.getZ() - 1),
                        Vec3d.of(centre.getX() + 1, centre.getY(), centre.getZ() + 1),
                        Vec3d.of(facing.getStepX(), facing.getStepY(), facing.getStepZ()))
                .orElseThrow(() -> new IllegalStateException(
                        "a flat doorway at " + centre.toShortString() + " is not a valid aperture"));
        Identifier id = Identifier.fromNamespaceAndPath(
                "melnevex_portals",
                "gametest_plane_door_" + SERIAL.incrementAndGet() + "_" + UUID.randomUUID().toString().substring(0, 8));
        return new Door(level, centre.immutable(), facing, frame, id);
    }

    /**
     * Write both doorways as portal endpoints linked to each other, and index them.
     *
     * <p>Because this writes the data directly, {@link #unlink()} removes it again.
     */
    void link(final Door first, final Door second) {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        data.portals().put(new PortalEndpoint(
                first.id(), first.level().dimension(), first.frame(), Optional.of(second.id()), true));
        data.portals().put(new PortalEndpoint(
                second.id(), second.level().dimension(), second.frame(), Optional.of(first.id()), true));
        data.touch();
        // Ids are recorded so unlink() removes only the portals this fixture wrote.
        doorways.add(first.id());
        doorways.add(second.id());
        // The planes are indexed again after writing, so the new doorways take part in crossing
        // from the next tick on.
        PortalPlane.index(server);
    }

    /**
     * Delete the portals this fixture wrote and index the planes again. Safe to call twice.
     */
    void unlink() {
        PortalWorldData data = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE);
        for (Identifier id : doorways) {
            data.portals().remove(id);
        }
        // Clearing the list is what makes a second call do nothing beyond touching the data and
        // indexing again.
        doorways.clear();
        data.touch();
        PortalPlane.index(server);
    }

    /** Tear the worlds down. Idempotent, and safe to call before the worlds exist. */
    void release() {
        if (released) {
            return;
        }
        // Set before any teardown, so the timeout hook and succeed() never both delete the same
        // worlds.
        released = true;
        // Portals go first, so no plane still points into a world that is being deleted.
        unlink();
        for (int i = 0; i < forcedLevels.size(); i++) {
            forcedLevels.get(i).setChunkForced(forcedChunks.get(i).x(), forcedChunks.get(i).z(), false);
        }
        List<String> failures = new ArrayList<>();
        for (Identifier id : worlds) {
            // A failed deletion is collected and logged instead of thrown, so the remaining worlds
            // are still tried.
            dimensions.delete(server, id).ifPresent(failures::add);
        }
        if (!failures.isEmpty()) {
            MelneVexPortals.LOGGER.warn("Plane test worlds were not all removed: {}", failures);
        }
    }

    /** Release the worlds, then pass. */
    void succeed() {
        release();
        helper.succeed();
    }

    /** Set a block without neighbour updates, for scenery. */
    static void set(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // Flag 530 is 2 + 16 + 512: send to clients, skip neighbour reactions and skip the drops
        // and side effects of the replaced block.
        level.setBlock(pos, state, 530);
    }

    /** Place a block with the usual updates. */
    static void place(final ServerLevel level, final BlockPos pos, final BlockState state) {
        // Flag 3 is 1 + 2: update neighbours and send the change to clients.
        level.setBlock(pos, state, 3);
    }

    /** A position and its block state, for failure messages. */
    static String describe(final ServerLevel level, final @Nullable BlockPos pos) {
        return pos == null ? "nowhere"
                : level.dimension().identifier().getPath() + " " + pos.toShortString() + " = "
                        + level.getBlockState(pos);
    }

}

package com.melnevex.portals.wrap;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * Wrap helpers for planet levels: chunk aliases in a player's view, tick positions, and moving players and entities
 * back into the tile.
 */
public final class PlanetWrap {

    /** Tile of the level under construction on this thread, while its generator is being read. */
    public static final ThreadLocal<@Nullable WrapTile> CONSTRUCTING = new ThreadLocal<>();

    private PlanetWrap() {
    }

    /** Tile behind a generated level, or {@code null} when the level is not wrapping. */
    public static @Nullable WrapTile tileOf(ChunkGenerator generator) {
        // Only a PlanetChunkGenerator yields a tile; a new WrapTile is built on each call, and a
        // size below one chunk on either axis throws.
        return generator instanceof PlanetChunkGenerator planet
                ? new WrapTile(planet.settings().sizeX(), planet.settings().sizeZ())
                : null;
    }

    /**
     * Reads the tile attached to the level, or null when the level carries none.
     */
    public static @Nullable WrapTile of(ServerLevel level) {
        return Wrapped.of(level);
    }

    // ---- Chunks -------------------------------------------------------------

    /// The aliases of chunk (x, z) that lie inside the player's tracking view.
    public static void aliasesInView(WrapTile tile, ServerPlayer player, int x, int z, LongConsumer out) {
        // Only a positioned view has a centre and distance to search around; any other view
        // reports no aliases.
        if (player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view) {
            ChunkPos center = view.center();
            // search one chunk past the view distance; contains() filters the result
            tile.aliasesNear(x, z, center.x(), center.z(), view.viewDistance() + 1,
                    key -> {
                        if (view.contains(ChunkPos.getX(key), ChunkPos.getZ(key))) {
                            out.accept(key);
                        }
                    });
        }
    }

    /**
     * Aliases the client still needs: {@link #aliasesInView} minus the ones the player's chunk sender still has
     * pending.
     */
    public static void aliasesTracked(WrapTile tile, ServerPlayer player, int x, int z, LongConsumer out) {
        aliasesInView(tile, player, x, z, key -> {
            // A key the sender still has pending would reach the client anyway, so it is left out
            // here.
            if (!player.connection.chunkSender.isPending(key)) {
                out.accept(key);
            }
        });
    }

    public static boolean tracksAny(WrapTile tile, ServerPlayer player, int x, int z) {
        // Array so the lambda can set it; every alias is still visited after the first hit.
        boolean[] seen = {false};
        aliasesTracked(tile, player, x, z, key -> seen[0] = true);
        return seen[0];
    }

    // ---- Positions ----------------------------------------------------------

    /** The tick with its position inside one tile. */
    public static <T> ScheduledTick<T> inside(@Nullable WrapTile tile, ScheduledTick<T> tick) {
        if (tile == null) {
            return tick;
        }
        BlockPos pos = tile.block(tick.pos());
        // Identity check works because WrapTile.block returns the same instance when the position
        // is already inside, so unchanged ticks are not copied.
        return pos == tick.pos() ? tick : new ScheduledTick<>(tick.type(), pos, tick.triggerTick(), tick.priority(), tick.subTickOrder());
    }

    // ---- Entities -----------------------------------------------------------

    /** Whether a player rides this entity. */
    public static boolean carriesPlayer(Entity entity) {
        return entity.isVehicle() && entity.countPlayerPassengers() > 0;
    }

    private static final java.util.Set<Relative> RELATIVE = EnumSet.allOf(Relative.class);

    /**
     * Moves a player back into the tile when they have left it; a riding player moves with their root vehicle.
     *
     * @return whether the player moved
     */
    public static boolean wrapPlayer(WrapTile tile, ServerPlayer player) {
        // Moving only the passenger would split them from the vehicle, so the whole ride is moved
        // from its root.
        if (player.isPassenger()) {
            return wrapRide(tile, player.getRootVehicle());
        }
        double dx = tile.shiftX(player.getX());
        double dz = tile.shiftZ(player.getZ());
        if (dx == 0.0 && dz == 0.0) {
            return false;
        }
        // The view moves before the teleport so the client's chunk grid already matches the
        // destination.
        shiftView(player, dx, dz);
        // Every component is relative with zero rotation and motion, so only X and Z change, by dx
        // and dz.
        player.connection.teleport(new PositionMoveRotation(new Vec3(dx, 0.0, dz), Vec3.ZERO, 0.0f, 0.0f), RELATIVE);
        // start the connection's movement checks from the new position
        player.connection.resetPosition();
        return true;
    }

    /**
     * Moves a vehicle and its riders back into the tile, shifting each riding player's view first.
     *
     * @return whether the vehicle moved
     */
    public static boolean wrapRide(WrapTile tile, Entity root) {
        double dx = tile.shiftX(root.getX());
        double dz = tile.shiftZ(root.getZ());
        if (dx == 0.0 && dz == 0.0) {
            return false;
        }
        // teleportTo needs a ServerLevel; on any other level nothing moves and false is returned.
        if (!(root.level() instanceof ServerLevel level)) {
            return false;
        }
        for (Entity rider : root.getIndirectPassengers()) {
            if (rider instanceof ServerPlayer player) {
                shiftView(player, dx, dz);
            }
        }
        // Riders' views are shifted above, before this move; an empty relative set makes the
        // coordinates absolute.
        return root.teleportTo(level, root.getX() + dx, root.getY(), root.getZ() + dz, java.util.Set.of(), root.getYRot(), root.getXRot(), false);
    }

    /** Shifts the player's view by the move rounded to whole chunks, when that is worth it. */
    private static void shiftView(ServerPlayer player, double dx, double dz) {
        // A move of one 1024-block tile gives 64 chunks; a part chunk rounds to the nearest whole
        // one.
        int cx = (int) Math.round(dx / 16);
        int cz = (int) Math.round(dz / 16);
        if (WrapShift.worthShifting(player, cx, cz)) {
            WrapShift.shift(player, cx, cz);
        }
    }

    /** Moves an entity back into the tile without a teleport, moving its old position along with it. */
    public static void placeInside(WrapTile tile, Entity entity) {
        double dx = tile.shiftX(entity.getX());
        double dz = tile.shiftZ(entity.getZ());
        if (dx == 0.0 && dz == 0.0) {
            return;
        }
        // setOldPosAndRot afterwards makes the previous position equal the new one, so the jump is
        // not interpolated on screen.
        entity.setPos(entity.getX() + dx, entity.getY(), entity.getZ() + dz);
        entity.setOldPosAndRot();
    }
}

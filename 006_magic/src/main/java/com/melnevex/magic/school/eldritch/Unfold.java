package com.melnevex.magic.school.eldritch;

import com.melnevex.core.magic.SafeBlink;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Moves the player through up to three blocks of solid ground in one
 * direction, onto the first spot where they fit, using the
 * {@link SafeBlink} core.
 *
 * <p>Unbreakable blocks in the way end the attempt.
 */
public final class Unfold {

    public enum Outcome {
        /** There is somewhere safe to take you: do it. */
        MOVE,
        /** Moving sideways and the player already fits where they stand. */
        NOTHING,
        /** No fitting spot within reach. */
        TOO_THICK,
        /** An unbreakable block is in the way. */
        UNBREAKABLE,
        /** The blink event was cancelled or redirected somewhere the player does not fit. */
        REFUSED,
    }

    /**
     * The plan: what happens, where the feet land when moving, and how many
     * blocks along the way.
     */
    public record Plan(Outcome outcome, @Nullable Vec3 feet, int blocks) {
        public boolean moves() {
            return outcome == Outcome.MOVE;
        }
    }

    /**
     * Plans a move from {@code start} along {@code way}: horizontally from
     * the start column at the player's feet height, vertically from the
     * player's own column at the start height.
     */
    public static Plan plan(ServerPlayer player, BlockPos start, Direction way) {
        Level level = player.level();
        // The small nudge keeps a player standing exactly on a block top from flooring into the
        // block below.
        int feetY = Mth.floor(player.getY() + 0.001);
        double height = player.getBbHeight();
        // The number of body rows is at least 1; a 1.8-high player takes 2 rows.
        int rows = Math.max(1, Mth.ceil(height));

        boolean horizontal = way.getAxis().isHorizontal();
        BlockPos from = horizontal
                ? new BlockPos(start.getX(), feetY, start.getZ())
                : new BlockPos(player.getBlockX(), start.getY(), player.getBlockZ());

        // k = 0 is the start cell and k = 1..3 are the blocks beyond it, so at most three blocks
        // are passed.
        for (int k = 0; k <= 3; k++) {
            Vec3 feet = feetAt(player, from, way, k, rows);
            // The first fitting cell past the start wins, and the event still has to accept it.
            if (k > 0 && SafeBlink.fits(player, SafeBlink.boxAt(player, feet))) {
                return arrivalPlan(player, feet, k);
            }
            // Only sideways moves stop when the player already fits; a vertical move still looks
            // for the next space.
            if (k == 0 && SafeBlink.fits(player, SafeBlink.boxAt(player, feet))
                    && horizontal) {
                return new Plan(Outcome.NOTHING, null, 0);
            }
            // An unbreakable cell blocks every cell beyond it, so it is checked after the fit test
            // for that cell.
            if (unbreakable(level, cell(from, way, k), way, rows)) {
                return new Plan(Outcome.UNBREAKABLE, null, k);
            }
        }
        // Reports 4 blocks: every cell from 0 to 3 was tried and none fitted.
        return new Plan(Outcome.TOO_THICK, null, 4);
    }

    /** The {@code k}-th block along the way from {@code from}. */
    private static BlockPos cell(BlockPos from, Direction way, int k) {
        return from.relative(way, k);
    }

    /**
     * Where the feet would be at the {@code k}-th block: vertical moves keep
     * the player's x and z, horizontal moves centre on the block and keep
     * the player's y.
     */
    private static Vec3 feetAt(ServerPlayer player, BlockPos from, Direction way, int k, int rows) {
        BlockPos c = cell(from, way, k);
        return switch (way) {
            case UP -> new Vec3(player.getX(), c.getY(), player.getZ());
            // Going down, the head ends in this cell, so the feet sit rows - 1 lower.
            case DOWN -> new Vec3(player.getX(), c.getY() - (rows - 1), player.getZ());
            // Horizontal moves keep the exact feet height, so a half-slab step does not reset it.
            default -> new Vec3(c.getX() + 0.5, player.getY(), c.getZ() + 0.5);
        };
    }

    /**
     * Whether the cell holds an unbreakable block: every body row for a
     * horizontal move, only the cell itself for a vertical one.
     */
    private static boolean unbreakable(Level level, BlockPos c, Direction way, int rows) {
        // Vertical moves pass through one cell at a time, so only that cell is checked.
        int n = way.getAxis().isHorizontal() ? rows : 1;
        for (int dy = 0; dy < n; dy++) {
            BlockPos p = c.above(dy);
            BlockState state = level.getBlockState(p);
            if (state.getDestroySpeed(level, p) < 0) return true; // bedrock, -1
        }
        return false;
    }

    /**
     * Posts a {@link SafeBlink.BlinkEvent} for the arrival. A cancelled
     * event refuses; a changed target is taken only if the player fits there.
     */
    private static Plan arrivalPlan(ServerPlayer player, Vec3 arrival, int blocks) {
        var event = NeoForge.EVENT_BUS.post(
                new SafeBlink.BlinkEvent(player, SafeBlink.Source.SPELL, arrival));
        if (event.isCanceled()) return new Plan(Outcome.REFUSED, null, blocks);
        Vec3 target = event.getTarget();
        // An unchanged target is taken as is; a target moved by a listener must also fit.
        if (!target.equals(arrival) && !SafeBlink.fits(player, SafeBlink.boxAt(player, target))) {
            return new Plan(Outcome.REFUSED, null, blocks);
        }
        // Takes the event's target, which may differ from the planned arrival.
        return new Plan(Outcome.MOVE, event.getTarget(), blocks);
    }

    /** Move if there is a move to make. */
    public static void go(ServerPlayer player, Plan plan) {
        // The feet are null whenever the outcome is not MOVE, so both are checked.
        if (plan.moves() && plan.feet() != null) {
            com.melnevex.core.magic.SafeBlink.go(player, plan.feet());
        }
    }

    private Unfold() {
    }
}

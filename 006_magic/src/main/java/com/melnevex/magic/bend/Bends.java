package com.melnevex.magic.bend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Bends: ground moved for a while by a spell (earth's heave and pit, void's hollow). A bend
 * moves its pieces at once and puts them all back when its time is up.
 */
public final class Bends {

    /** Settles due bends at the end of every level tick. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            // Only server levels hold bends. Passing all=false settles just the bends whose time
            // has come.
            if (event.getLevel() instanceof ServerLevel level) settle(level, false);
        });
    }

    /** Space a block may move into or fall through: air or anything replaceable. */
    public static boolean open(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    /**
     * Whether a block may be moved: solid, no block entity, not unbreakable and no harder than
     * {@code maxHardness}.
     */
    public static boolean movable(ServerLevel level, BlockPos pos, BlockState state, double maxHardness) {
        // Only the BlockState is stored and put back, so a block entity's contents could not
        // travel with the block; such blocks are refused.
        if (open(state) || state.hasBlockEntity()) return false;
        float hardness = state.getDestroySpeed(level, pos);
        // A negative destroy speed marks an unbreakable block, so the lower bound rules those out.
        return hardness >= 0 && hardness <= maxHardness;
    }

    /**
     * Plans lifting the top {@code height} blocks of the column under {@code top} by
     * {@code height}: each moves up, leaving air. Empty if a block may not move, or the space
     * above is not open.
     */
    public static Optional<List<BendData.Piece>> planLift(ServerLevel level, BlockPos top, int height,
                                                         double maxHardness, Predicate<BlockPos> mayEdit) {
        // A height of zero or less plans nothing at all.
        if (height <= 0) return Optional.empty();
        List<BendData.Piece> pieces = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            // For example, with top at y=64 and height 3, the sources are 64, 63 and 62, and the
            // targets are 67, 66 and 65. Those targets are the same cells the open check reads at
            // top.above(1..3).
            BlockPos from = top.below(i);
            BlockPos to = from.above(height);
            BlockState state = level.getBlockState(from);
            // One refused cell rejects the whole plan, so a lift is never applied in part.
            if (!mayEdit.test(from) || !mayEdit.test(to) || !movable(level, from, state, maxHardness)) {
                return Optional.empty();
            }
            // The cells the column rises into must be open (those inside the column itself are
            // vacated by the move).
            if (!open(level.getBlockState(top.above(i + 1)))) return Optional.empty();
            pieces.add(new BendData.Piece(from.immutable(), Optional.of(to.immutable()), state,
                    Blocks.AIR.defaultBlockState()));
        }
        return Optional.of(pieces);
    }

    /** Plans a pit {@code depth} blocks deep from {@code top} down: each block leaves air. */
    public static Optional<List<BendData.Piece>> planPit(ServerLevel level, BlockPos top, int depth,
                                                        double maxHardness, Predicate<BlockPos> mayEdit) {
        if (depth <= 0) return Optional.empty();
        List<BendData.Piece> pieces = new ArrayList<>();
        for (int i = 0; i < depth; i++) {
            BlockPos from = top.below(i);
            BlockState state = level.getBlockState(from);
            // Any refused cell empties the plan, as in planLift.
            if (!mayEdit.test(from) || !movable(level, from, state, maxHardness)) return Optional.empty();
            // A pit piece has no target. Its block is only removed, then placed back when the bend
            // settles.
            pieces.add(new BendData.Piece(from.immutable(), Optional.empty(), state,
                    Blocks.AIR.defaultBlockState()));
        }
        return Optional.of(pieces);
    }

    /** Opens a bend for {@code ticks}: every piece leaves its place and stands at its target. */
    public static void open(ServerLevel level, List<BendData.Piece> pieces, int ticks) {
        // An empty plan opens no bend and records nothing.
        if (pieces.isEmpty()) return;
        Map<BlockPos, BlockState> under = new LinkedHashMap<>();
        for (BendData.Piece p : pieces) {
            // This is read before any block changes, so it holds what stood there originally. If
            // two pieces share a target, putIfAbsent keeps the first read.
            p.to().ifPresent(to -> under.putIfAbsent(to, level.getBlockState(to)));
        }
        // Every source is cleared before any target is placed. A target that is also another
        // piece's source therefore ends up holding the moved block instead of being cleared after
        // it.
        for (BendData.Piece p : pieces) level.setBlock(p.from(), p.left(), Block.UPDATE_ALL);
        for (BendData.Piece p : pieces) p.to().ifPresent(to -> level.setBlock(to, p.state(), Block.UPDATE_ALL));
        // A target that is also a source of another piece was vacated, not taken: it goes back to
        // what that piece left there.
        for (BendData.Piece p : pieces) under.computeIfPresent(p.from(), (k, v) -> p.left());
        synchronized (Bends.class) {
            // The pieces are copied, so later changes to the caller's list cannot alter the bend.
            // Negative ticks clamp to 0, which makes the bend due at the next settle.
            BendData.of(level).add(new BendData.Bend(List.copyOf(pieces),
                    level.getGameTime() + Math.max(0, ticks), under));
        }
    }

    /** Puts back every bend that is due, or every bend when {@code all}. */
    public static void settle(ServerLevel level, boolean all) {
        // Due bends are taken out under the lock, and the blocks are changed after it is released.
        List<BendData.Bend> due = new ArrayList<>();
        synchronized (Bends.class) {
            Iterator<BendData.Bend> it = BendData.of(level).iterator();
            while (it.hasNext()) {
                BendData.Bend bend = it.next();
                if (all || level.getGameTime() >= bend.until()) {
                    due.add(bend);
                    it.remove();
                }
            }
        }
        for (BendData.Bend bend : due) {
            List<BendData.Piece> gone = new ArrayList<>();
            // Targets first, then sources, so a lifted column comes down onto its own cells.
            for (BendData.Piece p : bend.pieces()) {
                p.to().ifPresent(to -> {
                    // BlockStates are shared instances, so == compares state values. A target that
                    // no longer holds the moved block counts as gone, and its source is not
                    // restored, so the block is never doubled.
                    if (level.getBlockState(to) == p.state()) {
                        // A target with no recorded prior state falls back to air.
                        level.setBlock(to, bend.under().getOrDefault(to, Blocks.AIR.defaultBlockState()), Block.UPDATE_ALL);
                    } else {
                        gone.add(p);
                    }
                });
            }
            for (BendData.Piece p : bend.pieces()) {
                // A source is restored only while it is still open or still holds what was left
                // there. A block placed there in the meantime is kept.
                if (!gone.contains(p)
                        && (open(level.getBlockState(p.from())) || level.getBlockState(p.from()) == p.left())) {
                    level.setBlock(p.from(), p.state(), Block.UPDATE_ALL);
                }
            }
        }
    }

    private Bends() {}
}

package com.melnevex.magic.bend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The bends open in each level, and what a bend is made of. */
public final class BendData {

    /**
     * One block of a bend: the block {@code state} at {@code from} leaves {@code left} behind and,
     * when {@code to} is given, stands at {@code to} while the bend is open.
     */
    public record Piece(BlockPos from, Optional<BlockPos> to, BlockState state, BlockState left) {}

    /**
     * An open bend: its pieces, the game time it settles at, and what stood at each {@code to}
     * before, so settling puts it back.
     */
    record Bend(List<Piece> pieces, long until, Map<BlockPos, BlockState> under) {}

    /**
     * The map is weak-keyed by level, so a level that nothing references any more takes its open
     * bends with it.
     */
    private static final Map<ServerLevel, List<Bend>> OPEN = new WeakHashMap<>();

    /**
     * Creates the level's list on first use. The live list is returned, and Bends reads and
     * changes it only inside synchronized (Bends.class).
     */
    static synchronized List<Bend> of(ServerLevel level) {
        return OPEN.computeIfAbsent(level, l -> new ArrayList<>());
    }

    private BendData() {}
}

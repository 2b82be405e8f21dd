package com.melnevex.tech.pressure;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The hulls in play: every ticking controller is known per level, and any change to a block near
 * one makes it look at its hull again.
 */
public final class Hulls {

    /** How near a change must be for a controller to look again; the largest room's reach. */
    static final int REACH = 32;

    /** A block that states the pressure difference it holds back. */
    public interface PressureRated {
        double ratedAtm(BlockState state);
    }

    /**
     * Keyed weakly by level, and each set holds controllers weakly, so unloaded levels and
     * controllers drop out even if untrack is never called.
     */
    private static final Map<Level, Set<HullControllerBlockEntity>> LOADED = new WeakHashMap<>();

    private Hulls() {}

    static synchronized void track(HullControllerBlockEntity controller) {
        Level level = controller.getLevel();
        if (level != null) {
            // A controller with no level yet is not tracked.
            LOADED.computeIfAbsent(level, l -> java.util.Collections.newSetFromMap(new WeakHashMap<>())).add(controller);
        }
    }

    static synchronized void untrack(HullControllerBlockEntity controller) {
        Level level = controller.getLevel();
        Set<HullControllerBlockEntity> set = level == null ? null : LOADED.get(level);
        if (set != null) set.remove(controller);
    }

    /** A block at {@code pos} changed: every controller near it looks at its hull again. */
    public static synchronized void changed(Level level, BlockPos pos) {
        Set<HullControllerBlockEntity> set = LOADED.get(level);
        if (set == null) return;
        // Iterates over a copy, so a controller tracked or untracked during changedNear does not
        // break the loop.
        for (HullControllerBlockEntity controller : set.toArray(HullControllerBlockEntity[]::new)) {
            if (controller.isRemoved()) continue;
            // closerThan is strict: a change exactly REACH blocks away does not count.
            if (controller.getBlockPos().closerThan(pos, REACH)) controller.changedNear();
        }
    }
}

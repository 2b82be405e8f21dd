package com.melnevex.tech.tier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The span after a tier upgrade during which a machine is being rebuilt: it draws no power and
 * does no work until the span runs out. Saved with its block entity.
 */
public final class Rebuild {

    /** How long a rebuild takes: five seconds. */
    public static final int TICKS = 100;

    private int left;

    /** Start (or restart) the rebuild of the machine at {@code pos}. */
    public void start(ServerLevel level, BlockPos pos) {
        // A restart during a rebuild resets the span to the full 100 ticks.
        left = TICKS;
    }

    /** Whether the rebuild is still running. */
    public boolean active() {
        return left > 0;
    }

    public int ticksLeft() {
        return left;
    }

    /** One server tick of the machine; true while it is rebuilding and must skip its work. */
    public boolean tick(ServerLevel level, BlockPos pos) {
        // After start, 100 calls return true and the 101st returns false.
        if (left <= 0) return false;
        left--;
        return true;
    }

    public void save(ValueOutput out) {
        out.putInt("rebuild_ticks", left);
    }

    public void load(ValueInput in) {
        // A negative or oversized saved span is brought back into range.
        left = Math.clamp(in.getIntOr("rebuild_ticks", 0), 0, TICKS);
    }
}

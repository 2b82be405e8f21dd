package com.melnevex.magic.school.witchery;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * The Bloom: the life of the garden around a kettle, which a brew draws on. Its cap is the
 * flowers within {@link #REACH} blocks; it grows back over time, and a garden drawn below a
 * quarter of its cap wilts and grows nothing back for a while.
 */
public final class Bloom {

    /** How far around the kettle flowers count, across; and up and down. */
    public static final int REACH = 4;
    /**
     * The flowers are counted over a box of 9 × 5 × 9 blocks, 405 block states on every cap call.
     */
    public static final int REACH_UP = 2;
    /** Game ticks for an empty garden to grow back to its cap. */
    public static final long REGROW_TICKS = 6000L;
    /** How long a garden drawn below a quarter wilts. */
    public static final long WILT_TICKS = 6000L;

    /** What a garden holds now: its Bloom, its cap, and the ticks left of its wilt. */
    public record Reading(double stored, int cap, long wiltLeft) {}

    /** One garden's state; a garden never read yet starts full. */
    private static final class Garden {
        double stored;
        long readAt;
        long wiltUntil;
    }

    /**
     * The map is keyed weakly by level, and the unload listener also drops the entry, so a level's
     * gardens are not kept after it unloads.
     */
    private static final Map<ServerLevel, Bloom> LEVELS = new WeakHashMap<>();

    /**
     * Gardens are keyed by position value; entries are stored under an immutable copy of the
     * position.
     */
    private final Map<BlockPos, Garden> gardens = new HashMap<>();

    /** Forgets a level's gardens when it unloads. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload e) -> forget(e.getLevel()));
    }

    private static synchronized void forget(LevelAccessor level) {
        if (level instanceof ServerLevel server) LEVELS.remove(server);
    }

    public static synchronized Bloom get(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, l -> new Bloom());
    }

    /** The flowers that feed the garden at {@code pos}. */
    public static int cap(ServerLevel level, BlockPos pos) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-REACH, -REACH_UP, -REACH), pos.offset(REACH, REACH_UP, REACH))) {
            if (level.getBlockState(p).is(BlockTags.FLOWERS)) n++;
        }
        return n;
    }

    /** The garden at {@code pos}, grown back for the time since it was last read. */
    private synchronized Garden garden(ServerLevel level, BlockPos pos, int cap) {
        long now = level.getGameTime();
        Garden g = gardens.get(pos);
        if (g == null) {
            g = new Garden();
            // A garden never read before starts full, at its current cap.
            g.stored = cap;
            g.readAt = now;
            gardens.put(pos.immutable(), g);
            return g;
        }
        // Regrowth counts only from the later of the last read and the end of the wilt, so a
        // wilting garden grows nothing until the wilt is over.
        long grew = Math.max(0, now - Math.max(g.readAt, g.wiltUntil));
        // An empty garden refills in REGROW_TICKS. With cap 20, 3000 ticks of growth add 10. A cap
        // of 0 never grows.
        if (cap > 0 && grew > 0) g.stored = Math.min(cap, g.stored + cap * (grew / (double) REGROW_TICKS));
        // Flowers picked since: the garden holds no more than it has.
        g.stored = Math.min(g.stored, cap);
        g.readAt = now;
        return g;
    }

    public synchronized Reading read(ServerLevel level, BlockPos pos) {
        int cap = cap(level, pos);
        Garden g = garden(level, pos, cap);
        return new Reading(g.stored, cap, Math.max(0, g.wiltUntil - level.getGameTime()));
    }

    /**
     * Draws {@code amount} from the garden; false, and nothing drawn, when it holds less. Drawing
     * it below a quarter of its cap wilts it.
     */
    public synchronized boolean draw(ServerLevel level, BlockPos pos, double amount) {
        int cap = cap(level, pos);
        Garden g = garden(level, pos, cap);
        // The small tolerance lets a draw of exactly what is stored succeed despite rounding.
        if (g.stored + 1e-9 < amount) return false;
        g.stored = Math.max(0, g.stored - amount);
        // With cap 20, anything left below 5 wilts the garden. Each such draw restarts the wilt
        // from now. A cap of 0 never wilts.
        if (g.stored < cap / 4.0) g.wiltUntil = level.getGameTime() + WILT_TICKS;
        return true;
    }

    /** Sets the garden's Bloom, up to its cap. */
    public synchronized void set(ServerLevel level, BlockPos pos, double value) {
        int cap = cap(level, pos);
        Garden g = garden(level, pos, cap);
        // A cap of 0 forces the value to 0.
        g.stored = Math.clamp(value, 0.0, (double) cap);
    }

    /** Forgets the garden: the next read finds it full and unwilted. */
    public synchronized void reset(BlockPos pos) {
        // Only this position's garden is dropped; the next read rebuilds it full at the current
        // cap.
        gardens.remove(pos);
    }
}

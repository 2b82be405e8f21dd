package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Consumer-facing handle bound to a {@link Level} for external light sources,
 * watches and light readouts, plus static helpers for packed positions.
 */
public final class LightAccess {
    private static final AtomicBoolean LOAD_HOOK = new AtomicBoolean();

    private final Level level;

    private LightAccess(Level level) { this.level = level; }

    /** Bind to a {@link Level} (client or server). */
    public static LightAccess of(Level level) { return new LightAccess(Objects.requireNonNull(level)); }

    // --- external sources ---------------------------------------------------

    /**
     * Sets {@code owner}'s external point sources and rechecks the light at
     * every position whose source changed.
     */
    public void setExternalSources(Object owner, Long2ByteMap sources) {
        // Hooks are installed on the first set of sources, which is before any chunk loads need
        // requeueing.
        installLoadHook();
        // Only positions whose source actually changed are rechecked, so an unchanged set triggers
        // no light updates.
        LongList changed = ExternalLight.of(level).set(owner, sources);
        for (int i = 0; i < changed.size(); i++) {
            level.getLightEngine().checkBlock(BlockPos.of(changed.getLong(i)));
        }
    }

    /** Drops all of {@code owner}'s sources. */
    public void clearExternalSources(Object owner) {
        // An empty map makes every previous source a change, so all of them are rechecked.
        setExternalSources(owner, new Long2ByteOpenHashMap());
    }

    /** Sets {@code owner}'s external clear nodes (see {@link ExternalLight}). */
    public void setExternalClear(Object owner, Collection<BlockPos> positions) {
        installLoadHook();
        LongList changed = ExternalLight.of(level).setClear(owner, positions);
        for (int i = 0; i < changed.size(); i++) {
            level.getLightEngine().checkBlock(BlockPos.of(changed.getLong(i)));
        }
    }

    /** Drops all of {@code owner}'s clear nodes. */
    public void clearExternalClear(Object owner) { setExternalClear(owner, List.of()); }

    /** Whether any external light marks {@code pos} as clear. */
    public boolean externalClear(BlockPos pos) { return ExternalLight.clearAt(level, pos.asLong()); }

    /** Static packed-position variant of {@link #externalClear(BlockPos)}. */
    public static boolean externalClear(Object level, long packedPos) { return ExternalLight.clearAt(level, packedPos); }

    /** External light at a packed position; {@code 0} if the level has no external light. */
    public int externalSource(long packedPos) { return externalSource(level, packedPos); }

    /** Static packed-position variant of {@link #externalSource(long)}. */
    public static int externalSource(Level level, long packedPos) {
        ExternalLight light = ExternalLight.ifAny(level);
        return light == null ? 0 : light.at(packedPos);
    }

    // --- watches ------------------------------------------------------------

    /** Watches light-relevant changes within {@code box} on this level (see {@link LightWatch}). */
    public LightWatch.Handle watch(LightWatch.Box box, LightWatch.Callback callback) {
        return LightWatch.watch(LightWatch.Scope.of(level), box, callback);
    }

    // --- light queries ------------------------------------------------------

    /** The level's block light at {@code pos}. */
    public int blockLight(BlockPos pos) { return level.getBrightness(LightLayer.BLOCK, pos); }

    /** The level's sky light at {@code pos}. */
    public int skyLight(BlockPos pos) { return level.getBrightness(LightLayer.SKY, pos); }

    /** The current daylight at {@code pos}. */
    public int daylight(BlockPos pos) { return SkyDarkness.daylight(level, pos); }

    /** Whether this level's light engine is MelneVex's. */
    public boolean melneVexLight() { return MelneVexLight.engineOf(level.getLightEngine()) != null; }

    // --- internals ------------------------------------------------------------

    // On levels without the MelneVex engine, chunks loaded while external light
    // exists are queued per level and their external nodes rechecked on the
    // next tick of the matching logical side.
    private static void installLoadHook() {
        // Listeners are registered at most once per process, however many handles or levels call
        // in; the first caller to flip the flag installs both listeners.
        if (!LOAD_HOOK.compareAndSet(false, true)) return;
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (!(event.getLevel() instanceof Level level)) return;
            // Chunks are queued only when the level's engine is not MelneVex's and the level
            // already has external light or clear nodes.
            if (MelneVexLight.engineOf(level.getLightEngine()) != null
                    || ExternalLight.ifAny(level) == null) return;
            synchronized (LOADED) {
                LOADED.computeIfAbsent(level, key -> new LongArrayList())
                        .add(event.getChunk().getPos().pack());
            }
        });
        // One listener serves both sides, and a level's queue is drained only on the tick of its
        // own side, so client and server never drain each other's chunks.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Pre event) ->
                recheckLoaded(event.getLevel().isClientSide()));
    }

    /**
     * Weak keys let an unloaded level and its queued chunks be collected; every access is guarded
     * by synchronizing on the map itself.
     */
    private static final Map<Level, LongArrayList> LOADED =
            new WeakHashMap<>();

    /** Rechecks the external nodes in and around the chunks queued for this side. */
    private static void recheckLoaded(boolean clientSide) {
        // Due entries are copied out and removed under the lock, so the light engine is called
        // without holding it and loads arriving meanwhile start a fresh list.
        List<Map.Entry<Level, LongArrayList>> due = new ArrayList<>();
        synchronized (LOADED) {
            if (LOADED.isEmpty()) return;
            var iterator = LOADED.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                if (entry.getKey().isClientSide() != clientSide) continue;
                due.add(Map.entry(entry.getKey(), entry.getValue()));
                iterator.remove();
            }
        }
        for (var entry : due) {
            Level level = entry.getKey();
            ExternalLight light = ExternalLight.ifAny(level);
            // The level's external light may have gone since the chunk was queued; its queued
            // chunks are then dropped without a recheck.
            if (light == null) continue;
            LongOpenHashSet chunks = new LongOpenHashSet();
            for (var iter = entry.getValue().iterator(); iter.hasNext(); ) {
                long chunk = iter.next();
                // Each queued chunk also pulls in its eight neighbours, so one load at (4, 7)
                // rechecks chunks x 3..5, z 6..8; the set merges overlaps from adjacent loads.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        chunks.add(ChunkPos.pack(ChunkPos.getX(chunk) + dx, ChunkPos.getZ(chunk) + dz));
                    }
                }
            }
            for (long chunk : chunks) {
                for (long node : light.inChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) {
                    level.getLightEngine().checkBlock(BlockPos.of(node));
                }
                for (long node : light.clearInChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) {
                    level.getLightEngine().checkBlock(BlockPos.of(node));
                }
            }
        }
    }
}

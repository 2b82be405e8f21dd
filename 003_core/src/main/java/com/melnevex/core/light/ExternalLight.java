package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * Per-level registry of light sources that are not blocks. Each owner keeps the overlay it last
 * published; the combined overlay is the per-position maximum across owners.
 */
final class ExternalLight {
    /** The level -> its overlay. */
    private static final Map<Object, ExternalLight> LEVELS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Insertion order keeps the union rebuild deterministic; guarded by this object's monitor,
     * readers only see the volatile snapshot.
     */
    private final Map<Object, Long2ByteOpenHashMap> owners = new LinkedHashMap<>();
    /**
     * Replaced wholesale on every publish, never mutated, so readers take one volatile read and
     * need no lock.
     */
    private volatile Combined combined = NONE;
    /** Owners that ask for a forced local full lighting at their positions. */
    private final Map<Object, LongOpenHashSet> clearOwners = new LinkedHashMap<>();
    /**
     * Same snapshot rule as combined: readers see either the old or the new set, never a
     * half-built one.
     */
    private volatile Clear clear = NO_CLEAR;

    /** Creates or returns the overlay for a level. */
    static ExternalLight of(final Object level) {
        // The map holds levels weakly, so an overlay lives only as long as its level object is
        // reachable.
        return LEVELS.computeIfAbsent(level, ignored -> new ExternalLight());
    }

    /**
     * Returns the overlay for a level that currently publishes light or asks for clear light,
     * without creating one.
     */
    static @Nullable ExternalLight ifAny(final Object level) {
        // Cheap early exit for the common case where nothing was ever registered, before the
        // synchronized lookup.
        if (LEVELS.isEmpty()) {
            return null;
        }
        final ExternalLight light = LEVELS.get(level);
        return light != null && (light.any() || light.anyClear()) ? light : null;
    }

    /** False until some owner in any level has requested clear light. */
    private static volatile boolean anyClear;

    /** True if the position in the level asks for clear light. */
    static boolean clearAt(final Object level, final long position) {
        // Once set this flag is never reset, so after the first request every lookup goes to the
        // per-level map.
        if (!anyClear) {
            return false;
        }
        final ExternalLight light = LEVELS.get(level);
        return light != null && light.isClear(position);
    }

    /** True if the exact position asks for a forced local full lighting. */
    boolean isClear(final long position) {
        final Clear current = this.clear;
        // The identity check skips hashing when no owner asks for clear light.
        return current != NO_CLEAR && current.positions.contains(position);
    }

    /** True if the overlay has clear positions in this light section. */
    boolean clearInSection(final int sectionX, final int sectionY, final int sectionZ) {
        final Clear current = this.clear;
        // Sections are packed with SectionPos, matching the packing used when the set was built.
        return current != NO_CLEAR && current.sections.contains(SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** True if the overlay currently asks any position for clear light. */
    boolean anyClear() {
        return this.clear != NO_CLEAR;
    }

    /** Sets or clears one owner's clear-light positions and returns every changed position. */
    synchronized LongList setClear(final Object owner, final Collection<BlockPos> positions) {
        final Clear previous = this.clear;
        // A null or empty collection retracts the owner, so the owner disappears from the union
        // entirely.
        if (positions == null || positions.isEmpty()) {
            this.clearOwners.remove(owner);
        } else {
            final LongOpenHashSet stored = new LongOpenHashSet(positions.size());
            for (final BlockPos position : positions) {
                stored.add(position.asLong());
            }
            this.clearOwners.put(owner, stored);
        }
        // Rebuilt from all owners on each call; cost grows with the total number of clear
        // positions.
        final LongOpenHashSet union = new LongOpenHashSet();
        final LongOpenHashSet sections = new LongOpenHashSet();
        for (final LongOpenHashSet owned : this.clearOwners.values()) {
            for (final long position : owned) {
                union.add(position);
                sections.add(SectionPos.blockToSection(position));
            }
        }
        if (!union.isEmpty()) {
            // Only ever raised here, which keeps the static flag a one-way switch for clearAt.
            anyClear = true;
        }
        // Built fully before this assignment, so concurrent readers never see a partial set.
        this.clear = union.isEmpty() ? NO_CLEAR : new Clear(union, sections);
        // Changed is the symmetric difference of old and new sets; a position held by two owners
        // does not change when one leaves.
        final LongArrayList changed = new LongArrayList();
        for (final long position : union) {
            if (!previous.positions.contains(position)) {
                changed.add(position);
            }
        }
        for (final long position : previous.positions) {
            if (!union.contains(position)) {
                changed.add(position);
            }
        }
        return changed;
    }

    /** The emission at one position, 0 for none. */
    int at(final long position) {
        final Combined current = this.combined;
        // Long2ByteOpenHashMap returns its default 0 for missing keys, which doubles as "no
        // emission".
        return current == NONE ? 0 : current.levels.get(position);
    }

    /** True if any emission is published. */
    boolean any() {
        return this.combined != NONE;
    }

    /**
     * The packed positions of the light sources inside one chunk column, sorted so the result is
     * independent of publication order.
     */
    long[] inChunk(final int chunkX, final int chunkZ) {
        final Combined current = this.combined;
        // The chunk set rejects columns without sources before scanning every entry.
        if (current == NONE || !current.chunks.contains(ChunkPos.pack(chunkX, chunkZ))) {
            return new long[0];
        }
        final LongArrayList found = new LongArrayList();
        for (final var entry : current.levels.long2ByteEntrySet()) {
            final long position = entry.getLongKey();
            // Shifting by 4 floors toward negative infinity, so x = -1 maps to chunk -1, not 0.
            if (BlockPos.getX(position) >> 4 == chunkX && BlockPos.getZ(position) >> 4 == chunkZ) {
                found.add(position);
            }
        }
        final long[] flat = found.toLongArray();
        // Sorting makes the result independent of hash order and owner publication order.
        Arrays.sort(flat);
        return flat;
    }

    /** The packed clear positions inside one chunk column. */
    long[] clearInChunk(final int chunkX, final int chunkZ) {
        final LongArrayList found = new LongArrayList();
        for (final long position : this.clear.positions) {
            if (BlockPos.getX(position) >> 4 == chunkX && BlockPos.getZ(position) >> 4 == chunkZ) {
                found.add(position);
            }
        }
        return found.toLongArray();
    }

    /**
     * Publishes one owner's overlay (emission is clamped to 0..15; an empty map retracts) and
     * returns the positions whose combined emission changed.
     */
    synchronized LongList set(final Object owner, final Long2ByteMap next) {
        final Combined previous = this.combined;
        if (next == null || next.isEmpty()) {
            this.owners.remove(owner);
        } else {
            final Long2ByteOpenHashMap stored = new Long2ByteOpenHashMap(next.size());
            for (final var entry : next.long2ByteEntrySet()) {
                // Bytes are signed, so a stored 200 reads as -56 and clamps to 0; 20 clamps to 15.
                final int emission = Math.max(0, Math.min(15, entry.getByteValue()));
                // Zero emissions are dropped, so an owner whose map is all zeros stores an empty
                // map but stays registered.
                if (emission > 0) {
                    stored.put(entry.getLongKey(), (byte) emission);
                }
            }
            this.owners.put(owner, stored);
        }
        final Long2ByteOpenHashMap union = new Long2ByteOpenHashMap();
        final LongOpenHashSet chunks = new LongOpenHashSet();
        for (final Long2ByteOpenHashMap owned : this.owners.values()) {
            for (final var entry : owned.long2ByteEntrySet()) {
                final long position = entry.getLongKey();
                final byte emission = entry.getByteValue();
                // Missing keys read as 0, and stored emissions are at least 1, so the first owner
                // always inserts.
                if (emission > union.get(position)) {
                    union.put(position, emission);
                }
                chunks.add(ChunkPos.pack(BlockPos.getX(position) >> 4, BlockPos.getZ(position) >> 4));
            }
        }
        // Published only after union and chunks are complete; readers keep using the previous
        // snapshot until then.
        this.combined = union.isEmpty() ? NONE : new Combined(union, chunks);
        final LongArrayList changed = new LongArrayList();
        for (final var entry : union.long2ByteEntrySet()) {
            // A position whose maximum is unchanged, e.g. 12 from another owner still present, is
            // not reported.
            if (previous.levels.get(entry.getLongKey()) != entry.getByteValue()) {
                changed.add(entry.getLongKey());
            }
        }
        // Positions present before but absent now are reported once as changed to 0.
        for (final var entry : previous.levels.long2ByteEntrySet()) {
            if (!union.containsKey(entry.getLongKey())) {
                changed.add(entry.getLongKey());
            }
        }
        return changed;
    }

    /** The current combined overlay, immutable-by-convention. */
    private record Combined(Long2ByteOpenHashMap levels, LongOpenHashSet chunks) {
    }

    /**
     * Shared sentinel compared by identity; it must never be written to.
     */
    private static final Combined NONE = new Combined(new Long2ByteOpenHashMap(), new LongOpenHashSet());

    private record Clear(LongOpenHashSet positions, LongOpenHashSet sections) {
    }

    /**
     * Shared empty sentinel; its empty sets let setClear diff against it without a null check.
     */
    private static final Clear NO_CLEAR = new Clear(new LongOpenHashSet(), new LongOpenHashSet());
}

package com.melnevex.portals.client;

import com.mojang.blaze3d.vertex.StagingBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Render buffers that portal dispatchers can share instead of each allocating their own, with smaller
 * heap sizes for the dispatchers that join.
 */
public final class PortalRenderPool {
	/**
	 * Read once when the class loads; when false, beginDispatcher never marks a thread as joining,
	 * so heapSize always returns the vanilla size.
	 */
	public static final boolean ENABLED = TallView.flag("melnevex.portals.sharedPool");

	/** Vanilla staging buffer size (98 MiB). */
	public static final int VANILLA_STAGING_BYTES = 98 * 1024 * 1024;
	/** Vanilla vertex heap size (128 MiB). */
	public static final int VANILLA_VERTEX_HEAP_BYTES = 128 * 1024 * 1024;
	/** Vanilla index heap size (32 MiB). */
	public static final int VANILLA_INDEX_HEAP_BYTES = 32 * 1024 * 1024;
	/** Shared staging buffer size. */
	public static final int STAGING_BYTES = 48 * 1024 * 1024;
	/** Vertex heap size for dispatchers that join the pool. */
	public static final int VERTEX_HEAP_BYTES = 32 * 1024 * 1024;
	/** Index heap size for dispatchers that join the pool. */
	public static final int INDEX_HEAP_BYTES = 8 * 1024 * 1024;

	/**
	 * Per thread, so a dispatcher being set up on one thread does not change the heap sizes chosen
	 * for a dispatcher set up on another.
	 */
	private static final ThreadLocal<Boolean> JOINING = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * The lock, staging buffer and uber-buffer map are created on first request and cleared
	 * together by leave when the last member goes.
	 */
	private static @Nullable ReentrantLock lock;
	private static @Nullable StagingBuffer staging;
	private static @Nullable Map<?, ?> uberBuffers;

	private static int members;
	private static int built;

	private PortalRenderPool() {

	}

	/**
	 * Marks whether the dispatcher being set up on this thread joins the shared pool, and returns the
	 * previous marking so it can be restored with {@link #endDispatcher(boolean)}.
	 */
	public static boolean beginDispatcher(boolean member) {
		// Returning the old value lets calls nest: each endDispatcher(previous) restores the outer
		// dispatcher's marking.
		boolean previous = JOINING.get();
		JOINING.set(member && ENABLED);
		return previous;
	}

	public static void endDispatcher(boolean previous) {
		JOINING.set(previous);
	}

	/** Whether the dispatcher being set up on this thread joins the shared pool. */
	public static boolean joining() {
		return JOINING.get();
	}

	/**
	 * Lazy creation with no synchronization; the first supplier wins and later suppliers are never
	 * called until leave clears the field.
	 */
	public static ReentrantLock lock(Supplier<ReentrantLock> make) {
		if (lock == null) {
			lock = make.get();
		}
		return lock;
	}

	public static StagingBuffer staging(Supplier<StagingBuffer> make) {
		if (staging == null) {
			staging = make.get();
		}
		return staging;
	}

	/** Builds the shared uber-buffer map on first request and returns it afterwards. */
	public static <M extends Map<?, ?>> M uberBuffers(Supplier<M> make) {
		if (uberBuffers == null) {
			uberBuffers = make.get();
			// Counts every build, and leave does not reset it, so it rises each time the pool is
			// rebuilt after emptying.
			built++;
		}
		return (M) uberBuffers;
	}

	/** Counts one more member of the shared pool. */
	public static void joined() {
		members++;
	}

	/** Releases one member and returns whether the shared pool state was cleared. */
	public static boolean leave() {
		// Clamped so an extra leave cannot drive the count negative; with zero members each call
		// clears the state and returns true.
		members = Math.max(0, members - 1);
		if (members > 0) {
			return false;
		}
		lock = null;
		staging = null;
		uberBuffers = null;
		return true;
	}

	public static int heapSize(int vanilla) {
		if (!joining()) {
			return vanilla;
		}
		// Only the exact vanilla sizes are shrunk, 128 MiB to 32 MiB and 32 MiB to 8 MiB; any
		// other request passes through unchanged.
		if (vanilla == VANILLA_VERTEX_HEAP_BYTES) {
			return VERTEX_HEAP_BYTES;
		}
		if (vanilla == VANILLA_INDEX_HEAP_BYTES) {
			return INDEX_HEAP_BYTES;
		}
		return vanilla;
	}

	public static void track(Heaps heaps, boolean pooled) {
		HEAPS.put(heaps, pooled);
	}

	public static int members() {
		return members;
	}

	public static int poolsBuilt() {
		return built;
	}

	/** Whether the shared uber-buffer map currently exists. */
	public static boolean open() {
		return uberBuffers != null;
	}

	public static long heapBytes(boolean pooled) {
		long total = 0;
		List<Map.Entry<Heaps, Boolean>> entries;
		// Iterating a synchronizedMap needs its lock held, so the entries are copied under it and
		// summed outside.
		synchronized (HEAPS) {
			entries = new ArrayList<>(HEAPS.entrySet());
		}
		for (Map.Entry<Heaps, Boolean> entry : entries) {
			if (entry.getValue() != pooled) {
				continue;
			}
			// Widened to long before multiplying; for example 4 heaps of 32 MiB give 134,217,728
			// bytes, and larger products would overflow int.
			total += (long)entry.getKey().melnevex$smoothHeapCount()
					* entry.getKey().melnevex$smoothHeapBytes();
		}
		return total;
	}

	public static long stagingBytes() {
		return staging == null ? 0 : STAGING_BYTES;
	}

	/**
	 * Weak keys let an allocator be collected without an explicit untrack; its entry then drops
	 * out of heapBytes.
	 */
	private static final Map<Heaps, Boolean> HEAPS =
			Collections.synchronizedMap(new WeakHashMap<>());

	/** Exposes how many heaps an allocator holds and how large each one is. */
	public interface Heaps {
		int melnevex$smoothHeapCount();

		int melnevex$smoothHeapBytes();
	}
}

/*
 * Keeps process-wide counters of render-grid shaping, reshaping and growth, logs one line per
 * event, and sums the counters into a report. Each shape log sets the grid's estimated heap beside
 * a vanilla grid for the same level and render distance, plus the render pool's staging and heap
 * sizes. The counters are atomics, so increments from several threads are not lost.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

/**
 * Counters and log lines for the memory of portal render grids and the render pool.
 */
public final class PortalRenderMemory {
	/**
	 * Prefixes every log line and both report lines, so the memory output can be filtered out of
	 * the log.
	 */
	public static final String TAG = "[portal-memory]";

	private static final AtomicLong SHAPED = new AtomicLong();
	private static final AtomicLong SHAPED_SECTIONS = new AtomicLong();
	private static final AtomicLong RESHAPED = new AtomicLong();
	private static final AtomicLong GROWN = new AtomicLong();
	private static final AtomicLong GROWN_WARM = new AtomicLong();
	/**
	 * Total nanoseconds across all growths; the report divides it by the growth count to get an
	 * average.
	 */
	private static final AtomicLong GROW_NANOS = new AtomicLong();
	private static final AtomicLong KEPT_SECTIONS = new AtomicLong();

	private PortalRenderMemory() {
	}

	static void shaped(PortalViewAreas.Entry entry, PortalViewShape shape) {
		SHAPED.incrementAndGet();
		SHAPED_SECTIONS.addAndGet(shape.sections());
		MelneVexPortals.LOGGER.info("{} shape renderer={} level={} {} heap~{} vanilla~{} pool staging={} heaps={}",
			TAG, entry.id(), entry.level().dimension().identifier(),
			shape, mib(shape.estimatedHeapBytes()),
			mib(PortalRenderMemory.vanillaEquivalent(entry, shape).estimatedHeapBytes()),
			mib(PortalRenderPool.stagingBytes()), mib(PortalRenderPool.heapBytes(true)));
	}

	static void reshaped(PortalViewAreas.Entry entry, PortalViewShape from, PortalViewShape to) {
		RESHAPED.incrementAndGet();
		MelneVexPortals.LOGGER.info("{} reshape renderer={} level={} {} -> {}", TAG, entry.id(),
			entry.level().dimension().identifier(), from, to);
	}

	static void grew(PortalViewAreas.Entry entry, PortalViewShape from, PortalViewShape to,
		int kept, boolean warm, long nanos) {
		GROWN.incrementAndGet();
		// Grids made ahead are counted separately, and still count in the overall growth total.
		if (warm) {
			GROWN_WARM.incrementAndGet();
		}
		GROW_NANOS.addAndGet(nanos);
		KEPT_SECTIONS.addAndGet(kept);
		// Nanoseconds become milliseconds to two places: 2,500,000 ns logs as "2.50".
		MelneVexPortals.LOGGER.info("{} grow renderer={} level={} {} -> {} kept={} madeAhead={} ms={}",
			TAG, entry.id(), entry.level().dimension().identifier(),
			from, to, kept, warm, String.format(Locale.ROOT, "%.2f", nanos / 1.0e6));
	}

	/** The vanilla section grid for the current render distance in the entry's level. */
	static PortalViewShape vanillaEquivalent(PortalViewAreas.Entry entry, PortalViewShape shape) {
		// The vanilla grid uses the effective render distance as its radius and spans the level's
		// whole section height.
		int radius = Minecraft.getInstance().options.getEffectiveRenderDistance();
		return PortalViewShape.vanilla(radius, entry.level().getMinSectionY(), entry.level().getMaxSectionY());
	}

	/** A summary of the grid and pool counters for the log. */
	public static String report() {
		// Read once, so the zero check and the divisor use the same value; with no growths the
		// average prints as 0.00.
		long grown = GROWN.get();
		return TAG + " grids shaped=" + SHAPED.get() + " (" + SHAPED_SECTIONS.get() + " sections)"
			+ ", reshaped=" + RESHAPED.get()
			+ ", grown=" + grown + " (made ahead " + GROWN_WARM.get() + ", kept " + KEPT_SECTIONS.get() + " sections"
			+ ", " + String.format(Locale.ROOT, "%.2f", grown == 0 ? 0.0 : GROW_NANOS.get() / 1.0e6 / grown) + " ms each)"
			+ "\n" + TAG + " pool: " + (PortalRenderPool.ENABLED ? "on" : "off")
			+ ", members=" + PortalRenderPool.members()
			+ ", staging=" + mib(PortalRenderPool.stagingBytes())
			+ ", heaps=" + mib(PortalRenderPool.heapBytes(true))
			+ ", other renderers' heaps=" + mib(PortalRenderPool.heapBytes(false));
	}

	/**
	 * Divides by 1,048,576, so 3,145,728 bytes prints as "3.0MiB"; Locale.ROOT keeps a dot as the
	 * decimal separator.
	 */
	static String mib(long bytes) {
		return String.format(Locale.ROOT, "%.1fMiB", bytes / 1048576.0);
	}
}

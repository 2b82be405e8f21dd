package com.melnevex.portals.stream;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Which doorways hold a chunk ticket, and which are waiting for one.
 * <p>
 * At most {@code cap} doorways tick at once; the rest wait in the order they were asked for. Giving a
 * doorway its ticket is {@link ChunkTicketSink}'s job, so this class owns no world state.
 */
public final class SimulatedDoorways {
	public static final int TICKING_RADIUS_CHUNKS = 2;

	public static final int TICKET_RADIUS = 4;

	public static final int MAX_DOORWAYS = 8;

	private final ChunkTicketSink sink;
	private final RemoteSubscriptionManager.DimensionLookup levels;
	private final int cap;

	/** Doorways that currently hold a ticket, in the order they got it. */
	private final Set<SubscriptionLedger.ChunkRef> ticking = new LinkedHashSet<>();
	/** Wanted, but waiting for a free slot. */
	private final Set<SubscriptionLedger.ChunkRef> waiting = new LinkedHashSet<>();

	public SimulatedDoorways(ChunkTicketSink sink, RemoteSubscriptionManager.DimensionLookup levels) {
		this(sink, levels, MAX_DOORWAYS);
	}

	public SimulatedDoorways(ChunkTicketSink sink, RemoteSubscriptionManager.DimensionLookup levels, int cap) {
		this.sink = sink;
		this.levels = levels;
		// A negative cap counts as zero, so every doorway waits and none gets a ticket.
		this.cap = Math.max(0, cap);
	}

	/**
	 * Some peer wants this doorway ticked.
	 * <p>
	 * It gets a ticket at once if there is a slot under the cap, and otherwise waits.
	 */
	public void want(SubscriptionLedger.ChunkRef doorway) {
		// A doorway already ticking or waiting is not queued a second time, so want is safe to
		// repeat.
		if (ticking.contains(doorway) || waiting.contains(doorway)) {
			return;
		}
		if (ticking.size() < cap) {
			start(doorway);
		} else {
			waiting.add(doorway);
		}
	}

	/**
	 * Nobody wants this doorway any longer. Releases its ticket if it had one.
	 */
	public void drop(SubscriptionLedger.ChunkRef doorway) {
		// A waiting doorway never got a ticket, so it is removed with nothing to release.
		if (waiting.remove(doorway)) {
			return;
		}
		if (!ticking.remove(doorway)) {
			return;
		}
		// Released with the same radius start used to acquire, so the two calls match up.
		sink.release(levels.levelOf(doorway.dimension()), doorway.packedPos(), TICKET_RADIUS);

		// A slot has come free. Start the doorways that have waited longest.
		while (ticking.size() < cap && !waiting.isEmpty()) {
			// The LinkedHashSet iterates in insertion order, so this is the doorway that has
			// waited longest.
			SubscriptionLedger.ChunkRef next = waiting.iterator().next();
			waiting.remove(next);
			start(next);
		}
	}

	/**
	 * Acquires the ticket again for every ticking doorway in {@code dimension}.
	 *
	 * @return how many tickets were acquired
	 */
	public int replay(SubscriptionLedger.ResourceKeyLike dimension) {
		int replayed = 0;
		for (SubscriptionLedger.ChunkRef doorway : ticking) {
			if (doorway.dimension().equals(dimension)) {
				// Acquires again without touching the ticking set; the number returned counts only
				// doorways in this dimension.
				sink.acquire(levels.levelOf(dimension), doorway.packedPos(), TICKET_RADIUS);
				replayed++;
			}
		}
		return replayed;
	}

	/** Forgets every doorway without releasing its ticket. */
	public void clear() {
		// Tickets already acquired stay with the sink; replay or release is needed to bring the
		// two back in step.
		ticking.clear();
		waiting.clear();
	}

	public List<SubscriptionLedger.ChunkRef> ticking() {
		// Snapshot copies, so callers cannot change the internal sets.
		return List.copyOf(ticking);
	}

	public List<SubscriptionLedger.ChunkRef> waiting() {
		return new ArrayList<>(waiting);
	}

	private void start(SubscriptionLedger.ChunkRef doorway) {
		ticking.add(doorway);
		sink.acquire(levels.levelOf(doorway.dimension()), doorway.packedPos(), TICKET_RADIUS);
	}
}

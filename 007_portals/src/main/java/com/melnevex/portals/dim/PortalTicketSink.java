package com.melnevex.portals.dim;

import com.melnevex.portals.stream.ChunkTicketSink;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The NeoForge-facing implementation of {@link ChunkTicketSink}: the portal-view ticket type, its
 * registration, and the bookkeeping of held tickets, which keeps a ticket from being added twice or
 * released when it was never added.
 */
public final class PortalTicketSink implements ChunkTicketSink {

	/** This mod's registry namespace. */
	public static final String MOD_ID = "melnevex_portals";

	/** The deferred registry for the portal ticket type. */
	public static final DeferredRegister<TicketType> TICKET_TYPES =
			DeferredRegister.create(Registries.TICKET_TYPE, MOD_ID);

	/** The portal-view ticket, released through the sink. */
	public static final DeferredHolder<TicketType, TicketType> PORTAL_VIEW =
			TICKET_TYPES.register("portal_view", () -> new TicketType(0L, 14));

	/**
	 * A tracked key means this sink added that ticket; the set stops double adds and stray
	 * removals.
	 */
	private final Set<Held> held = new LinkedHashSet<>();

	/** Registers the ticket type on the mod bus. */
	public static void register(IEventBus modBus) {
		TICKET_TYPES.register(modBus);
	}

	@Override
	public void acquire(ServerLevel level, long packedChunkPos, int radiusChunks) {
		// Identity is dimension plus centre chunk; the radius is not part of it, so a second
		// acquire with another radius does nothing.
		Held key = new Held(level.dimension(), packedChunkPos);
		if (held.add(key)) {
			// A negative radius is clamped to 0.
			level.getChunkSource().addTicketWithRadius(PORTAL_VIEW.get(), ChunkPos.unpack(packedChunkPos),
					Math.max(0, radiusChunks));
		}
	}

	@Override
	public void release(ServerLevel level, long packedChunkPos, int radiusChunks) {
		Held key = new Held(level.dimension(), packedChunkPos);
		// Release with the same radius used on acquire, because the identity ignores it.
		if (held.remove(key)) {
			level.getChunkSource().removeTicketWithRadius(PORTAL_VIEW.get(), ChunkPos.unpack(packedChunkPos),
					Math.max(0, radiusChunks));
		}
	}

	@Override
	public void releaseAll() {
		// This forgets the bookkeeping only; no tickets are removed from any level.
		held.clear();
	}

	/** @return how many tickets are currently held */
	public int heldCount() {
		return held.size();
	}

	/** The identity of one held ticket: its dimension and centre chunk. */
	private record Held(ResourceKey<Level> dimension, long packedChunkPos) {
	}
}

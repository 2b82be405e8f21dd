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
 * The server's {@link ChunkTicketSink}: holds one ticket per (dimension, chunk, radius) until it
 * is released. Also owns the mod's shared {@link DeferredRegister} for {@link TicketType}s.
 */
public final class PortalTicketSink implements ChunkTicketSink {

    public static final String MOD_ID = "melnevex_portals";

    public static final DeferredRegister<TicketType> TICKET_TYPES =
        DeferredRegister.create(Registries.TICKET_TYPE, MOD_ID);

    /** The ticket type used for portal views; it has no timeout. */
    public static final DeferredHolder<TicketType, TicketType> PORTAL_VIEW =
        TICKET_TYPES.register("portal_view", () -> new TicketType(0L, 14));

    private final Set<Held> held = new LinkedHashSet<>();

    /** Identifies one held ticket so {@link #release} can match {@link #acquire} exactly. */
    private record Held(ResourceKey<Level> dimension, long packedChunkPos, int radius) {}

    public static void register(IEventBus modBus) {
        TICKET_TYPES.register(modBus);
    }

    @Override
    public void acquire(ServerLevel level, long packedChunkPos, int radiusChunks) {
        if (level == null) return;
        // A negative radius is clamped to 0 before the key is built, so -1 and 0 name the same
        // ticket.
        final Held key = new Held(level.dimension(), packedChunkPos, Math.max(0, radiusChunks));
        // The set makes acquire idempotent: a second acquire of the same key adds no second
        // ticket, so one release frees it.
        if (!held.add(key)) return; // already holding exactly this (dimension, pos, radius)
        level.getChunkSource().addTicketWithRadius(
            PORTAL_VIEW.get(),
            ChunkPos.unpack(packedChunkPos),
            Math.max(0, radiusChunks)
        );
    }

    @Override
    public void release(ServerLevel level, long packedChunkPos, int radiusChunks) {
        if (level == null) return;
        final Held key = new Held(level.dimension(), packedChunkPos, Math.max(0, radiusChunks));
        // Releasing something never acquired, or already released, does nothing, so the level's
        // count is never taken below what was added.
        if (!held.remove(key)) return; // nothing held here
        level.getChunkSource().removeTicketWithRadius(
            PORTAL_VIEW.get(),
            ChunkPos.unpack(packedChunkPos),
            Math.max(0, radiusChunks)
        );
    }

    /** Forgets every held ticket without removing it from any level. */
    @Override
    public void releaseAll() {
        // Only the bookkeeping is cleared; tickets already in levels stay, and later releases for
        // them become no-ops.
        held.clear();
    }

    /** For tests/diagnostics. */
    public int heldCount() {
        return held.size();
    }
}

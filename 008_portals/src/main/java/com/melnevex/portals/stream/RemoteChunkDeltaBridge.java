package com.melnevex.portals.stream;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Static bridge that forwards captured packets to the currently installed {@link RemoteWorldStreamer}.
 * <p>
 * Invariants:
 * <ul>
 *     <li>Every call is a no-op (or returns an empty/false answer) when nothing is installed, the level is
 *     {@code null}, or the caller is not on the server thread.</li>
 *     <li>{@link #uninstall} ignores a streamer that is not the currently installed one, so a new streamer
 *     registered before an old one's shutdown is not clobbered.</li>
 * </ul>
 */
public final class RemoteChunkDeltaBridge {

    /**
     * Volatile, so a streamer installed on one thread is visible to capture calls on another;
     * every method reads it once into a local, so one call sees a single streamer throughout.
     */
    private static volatile RemoteWorldStreamer active;

    private RemoteChunkDeltaBridge() {
    }

    /** Called when a streamer starts. */
    static void install(RemoteWorldStreamer streamer) {
        active = streamer;
    }

    /** Called when a streamer stops. */
    static void uninstall(RemoteWorldStreamer streamer) {
        // Reference comparison: a late uninstall from a replaced streamer leaves the newer one in
        // place.
        if (active == streamer) {
            active = null;
        }
    }

    /**
     * Whether a packed chunk is currently observed on this level by the installed streamer. Lets the capture
     * site skip building a packet copy when the answer is false.
     */
    public static boolean isObserved(ServerLevel level, long packedChunk) {
        RemoteWorldStreamer streamer = active;
        // Short-circuit order keeps the level check ahead of level.getServer(), so a null level
        // never reaches the server lookup.
        return streamer != null && level != null && level.getServer().isSameThread()
                && streamer.isObserved(level, packedChunk);
    }

    /**
     * Forward one captured block-delta packet for {@code level} to the installed streamer. Server thread only;
     * a no-op otherwise or when nothing is installed.
     */
    public static void capture(ServerLevel level, long packedChunk,
                               Packet<? super ClientGamePacketListener> packetCopy) {
        RemoteWorldStreamer streamer = active;
        // The server-thread check comes last so the cheaper null checks reject first; off-thread
        // calls are dropped, not deferred.
        if (streamer == null || level == null || packetCopy == null
                || !level.getServer().isSameThread()) {
            return;
        }
        streamer.enqueueDelta(level, packedChunk, packetCopy);
    }

    /**
     * Forward one captured world visual packet at block position {@code x, z} to the installed streamer, if
     * the packet is a visual and its chunk is observed. Server thread only; a no-op otherwise.
     */
    public static void visual(ServerLevel level, double x, double z,
                              Packet<? super ClientGamePacketListener> packetCopy) {
        RemoteWorldStreamer streamer = active;
        // Non-visual packets are filtered before the thread check, which stays after the null
        // level test.
        if (streamer == null || level == null || packetCopy == null
                || !RemoteWorldEvents.visual(packetCopy)
                || !level.getServer().isSameThread()) {
            return;
        }
        // The block position is mapped to a chunk here, so callers pass raw coordinates.
        long packedChunk = RemoteWorldEvents.chunkOf(x, z);
        // Unobserved chunks are dropped without enqueuing.
        if (streamer.isObserved(level, packedChunk)) {
            streamer.enqueueVisual(level, packedChunk, packetCopy);
        }
    }

    /**
     * Forward one captured entity packet to the installed streamer for relaying, optionally restricted by
     * {@code plannedFilter}. Sound packets are not relayed. Server thread only; a no-op otherwise.
     */
    public static void entity(ServerLevel level, Entity entity,
                              Packet<? super ClientGamePacketListener> packetCopy,
                              @Nullable Predicate<ServerPlayer> plannedFilter) {
        RemoteWorldStreamer streamer = active;
        // Sound packets are rejected even when the entity is observed.
        if (streamer == null || level == null || entity == null || packetCopy == null
                || RemoteWorldEvents.sound(packetCopy)
                || !level.getServer().isSameThread()) {
            return;
        }
        streamer.relayEntityPacket(level, entity, packetCopy, plannedFilter);
    }

    /** One streaming holder: the viewer and its label. */
    public record Holder(UUID viewer, long label) {
    }

    /**
     * The holders currently streaming this packed chunk on this level. Empty when nothing is installed, the
     * level is {@code null}, or the caller is off the server thread.
     */
    public static List<Holder> holders(ServerLevel level, long packedChunk) {
        RemoteWorldStreamer streamer = active;
        // Returns an immutable empty list rather than null so callers can always iterate.
        if (streamer == null || level == null || !level.getServer().isSameThread()) {
            return List.of();
        }
        return streamer.holdersOf(level, packedChunk);
    }
}

package com.melnevex.portals.stream;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;

/**
 * Static bridge that lets a packet-send hook hand observed chunk packets to the installed {@link RemoteWorldStreamer} as deltas.
 *
 * <p>Both entry points are no-ops without an installed streamer, without a level, or off the server thread.
 */
public final class RemoteChunkDeltaBridge {
    /**
     * Volatile, because the static entry points read this field from packet-send hooks without
     * locking.
     */
    private static volatile RemoteWorldStreamer active;

    private RemoteChunkDeltaBridge() {
    }

    /**
     * Installs the streamer the delta hook forwards into.
     */
    static void install(RemoteWorldStreamer streamer) {
        active = streamer;
    }

    /**
     * Clears the installed streamer (only if it is the given one, for safe teardown ordering).
     */
    static void uninstall(RemoteWorldStreamer streamer) {
        // A streamer tearing down after a newer one was installed must not clear the newer one.
        if (active == streamer) {
            active = null;
        }
    }

    /**
     * {@code true} when called on the server thread and the installed streamer observes {@code packedChunk} in {@code level}.
     */
    public static boolean isObserved(ServerLevel level, long packedChunk) {
        // The field is read once into a local, so a concurrent uninstall cannot null it between
        // the null check and the call.
        RemoteWorldStreamer streamer = active;
        // Off the server thread this reports false rather than touching streamer state.
        return streamer != null && level != null && level.getServer().isSameThread() && streamer.isObserved(level, packedChunk);
    }

    /**
     * Queues {@code packet} as a delta for {@code packedChunk} in {@code level} on the installed streamer. A no-op without a streamer, level or packet, or off the server thread.
     */
    public static void capture(ServerLevel level, long packedChunk, Packet<? super ClientGamePacketListener> packet) {
        RemoteWorldStreamer streamer = active;
        if (streamer == null || level == null || packet == null || !level.getServer().isSameThread()) {
            return;
        }
        streamer.enqueueDelta(level, packedChunk, packet);
    }

}

// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.ForcedChunkManager: only what this project calls.
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;

/** Chunks mods force loaded, by block or entity owner; the stand-in forces none. */
public class ForcedChunkManager {

    /**
     * Always false here; NeoForge checks the level.
     */
    public static boolean hasForcedChunks(ServerLevel level) {
        return false;
    }

    /** The forced chunks of one kind of owner. */
    public static class TicketTracker<T> {
        public boolean isEmpty() {
            return true;
        }

        public boolean hasNoDeactivatedTickets() {
            return true;
        }
    }
}

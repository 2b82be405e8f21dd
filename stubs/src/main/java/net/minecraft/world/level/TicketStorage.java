// Stand-in for Minecraft's net.minecraft.world.level.TicketStorage: only what this project calls.
package net.minecraft.world.level;

import java.util.UUID;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.world.chunk.ForcedChunkManager;

/** A level's saved chunk tickets and forced chunks. */
public class TicketStorage extends SavedData {
    /**
     * The codec here writes nothing and loads a fresh, empty storage, whereas Minecraft saves and
     * restores the level's tickets.
     */
    public static final SavedDataType<TicketStorage> TYPE = new SavedDataType<TicketStorage>(
            Identifier.withDefaultNamespace("chunks"), TicketStorage::new,
            Codec.<java.util.function.Supplier<TicketStorage>>unit(TicketStorage::new)
                    .xmap(java.util.function.Supplier::get, storage -> () -> storage));

    private final ForcedChunkManager.TicketTracker<BlockPos> blockForced = new ForcedChunkManager.TicketTracker<>();
    private final ForcedChunkManager.TicketTracker<UUID> entityForced = new ForcedChunkManager.TicketTracker<>();

    public ForcedChunkManager.TicketTracker<BlockPos> getBlockForcedChunks() {
        return blockForced;
    }

    public ForcedChunkManager.TicketTracker<UUID> getEntityForcedChunks() {
        return entityForced;
    }
}

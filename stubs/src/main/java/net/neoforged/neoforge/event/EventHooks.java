// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: only what this project calls.
package net.neoforged.neoforge.event;

public class EventHooks {
    public static net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent firePlayerSpawnPhantoms(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) { var event = new net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent(player); net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event); return event; }
    /** Posts ChunkWatchEvent.Sent for a chunk sent to a player; the stand-in has no listener for it. */
    public static void fireChunkSent(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.level.chunk.LevelChunk chunk,
                                     net.minecraft.server.level.ServerLevel level) {
    }
}

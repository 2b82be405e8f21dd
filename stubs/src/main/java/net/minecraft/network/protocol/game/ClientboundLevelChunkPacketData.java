// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only what this project calls.
package net.minecraft.network.protocol.game;

/** A chunk's blocks, heightmaps and block entities, as sent; the stand-in carries none. */
public class ClientboundLevelChunkPacketData {
    public ClientboundLevelChunkPacketData() { }
    /**
     * Ignores the chunk; Minecraft's reads its sections.
     */
    public ClientboundLevelChunkPacketData(net.minecraft.world.level.chunk.LevelChunk chunk) { }
}

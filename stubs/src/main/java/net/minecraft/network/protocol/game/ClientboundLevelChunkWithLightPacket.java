// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A whole chunk with its light. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;
    private final ClientboundLightUpdatePacketData lightData;

    public ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData,
                                               ClientboundLightUpdatePacketData lightData) {
        this.x = x;
        this.z = z;
        this.chunkData = chunkData;
        this.lightData = lightData;
    }

    /**
     * This stub keeps only the chunk's coordinates and sends empty chunk and light data, ignoring
     * the engine and both bit sets, unlike Minecraft, which builds both from them.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine engine, BitSet skyChanged,
                                               BitSet blockChanged) {
        this(chunk.getPos().x(), chunk.getPos().z(), new ClientboundLevelChunkPacketData(),
                new ClientboundLightUpdatePacketData());
    }

    public int x() { return x; }
    public int z() { return z; }
    public ClientboundLevelChunkPacketData chunkData() { return chunkData; }
    public ClientboundLightUpdatePacketData lightData() { return lightData; }
}

// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacket: only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A chunk column's light changed. */
public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final ClientboundLightUpdatePacketData lightData;

    public ClientboundLightUpdatePacket(int x, int z, ClientboundLightUpdatePacketData lightData) {
        this.x = x;
        this.z = z;
        this.lightData = lightData;
    }

    /**
     * This stub keeps only the position and ignores the engine and both bit sets, unlike
     * Minecraft, which reads the light from the engine.
     */
    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine engine, BitSet skyChanged, BitSet blockChanged) {
        this(pos.x(), pos.z(), new ClientboundLightUpdatePacketData());
    }

    public int x() { return x; }
    public int z() { return z; }
    public ClientboundLightUpdatePacketData lightData() { return lightData; }
}

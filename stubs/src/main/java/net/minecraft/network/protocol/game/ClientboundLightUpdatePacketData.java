// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData: only what this project calls.
package net.minecraft.network.protocol.game;

/** A chunk's light, as sent; the stand-in carries none. */
public class ClientboundLightUpdatePacketData {
    public ClientboundLightUpdatePacketData() { }
    /**
     * Ignores its arguments, unlike Minecraft's.
     */
    public ClientboundLightUpdatePacketData(net.minecraft.world.level.ChunkPos pos, net.minecraft.world.level.lighting.LevelLightEngine light, java.util.BitSet skyChanged, java.util.BitSet blockChanged) { }
}

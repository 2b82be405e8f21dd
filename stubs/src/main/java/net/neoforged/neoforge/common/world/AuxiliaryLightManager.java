// Stand-in for NeoForge's net.neoforged.neoforge.common.world.AuxiliaryLightManager: only what this project calls.
package net.neoforged.neoforge.common.world;

/** A chunk's extra light sources; the stand-in's chunks have none, so the packet goes out as it is. */
public class AuxiliaryLightManager {
    public net.minecraft.network.protocol.Packet<?> sendLightDataTo(net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket packet) { return packet; }
}

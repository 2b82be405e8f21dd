// Stand-in for NeoForge's net.neoforged.neoforge.client.network.ClientPacketDistributor: only what this project calls.
package net.neoforged.neoforge.client.network;

public class ClientPacketDistributor {
}

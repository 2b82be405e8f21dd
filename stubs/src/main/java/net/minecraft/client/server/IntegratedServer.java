// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: only what this project calls.
package net.minecraft.client.server;

public class IntegratedServer extends net.minecraft.server.MinecraftServer {
}

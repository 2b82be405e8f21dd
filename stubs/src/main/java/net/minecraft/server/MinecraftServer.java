// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what this project calls.
package net.minecraft.server;

public class MinecraftServer {
}

// Stand-in for Minecraft's net.minecraft.server.TickTask: only what this project calls.
package net.minecraft.server;

public class TickTask {
}

// Stand-in for Minecraft's net.minecraft.world.clock.ServerClockManager: only what this project calls.
package net.minecraft.world.clock;

public class ServerClockManager {
}

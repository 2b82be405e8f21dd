// Stand-in for Minecraft's net.minecraft.world.clock.WorldClock: only what this project calls.
package net.minecraft.world.clock;

public class WorldClock {
}

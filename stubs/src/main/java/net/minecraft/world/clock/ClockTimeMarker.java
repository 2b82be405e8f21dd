// Stand-in for Minecraft's net.minecraft.world.clock.ClockTimeMarker: only what this project calls.
package net.minecraft.world.clock;

public class ClockTimeMarker {
}

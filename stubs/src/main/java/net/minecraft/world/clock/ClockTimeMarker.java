// Stand-in for Minecraft's net.minecraft.world.clock.ClockTimeMarker: only what this project calls.
package net.minecraft.world.clock;

/** A named time on a clock, repeating every {@code periodTicks} when it has a period. */
public record ClockTimeMarker(int ticks, java.util.Optional<Integer> periodTicks) {
}

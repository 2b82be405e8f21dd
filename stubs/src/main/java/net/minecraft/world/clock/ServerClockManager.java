// Stand-in for Minecraft's net.minecraft.world.clock.ServerClockManager: only what this project calls.
package net.minecraft.world.clock;

public class ServerClockManager {
    /** Whether a move changed the clock. */
    public enum MoveResult { MOVED, NOT_MOVED }

    private final java.util.Map<net.minecraft.core.Holder<WorldClock>, ServerClockInstance> instances = new java.util.HashMap<>();

    public ServerClockInstance getInstance(net.minecraft.core.Holder<WorldClock> clock) {
        return instances.computeIfAbsent(clock, c -> new ServerClockInstance());
    }

    public void setTotalTicks(net.minecraft.core.Holder<WorldClock> clock, long ticks) {
        getInstance(clock).totalTicks = ticks;
    }

    /** One clock's running state: its time and its named markers. */
    public static class ServerClockInstance {
        private final java.util.Map<net.minecraft.resources.ResourceKey<ClockTimeMarker>, ClockTimeMarker> timeMarkers = new java.util.HashMap<>();
        private long totalTicks;

        public long totalTicks() {
            return totalTicks;
        }
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.level.SleepFinishedTimeEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class SleepFinishedTimeEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.server.level.ServerLevel level;
    private long newTime;

    public SleepFinishedTimeEvent(net.minecraft.server.level.ServerLevel level, long newTime) {
        this.level = level;
        this.newTime = newTime;
    }

    /** The time the night ends at. */
    public long getNewTime() {
        return newTime;
    }
}

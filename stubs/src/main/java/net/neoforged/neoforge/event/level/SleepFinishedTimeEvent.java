// Stand-in for NeoForge's net.neoforged.neoforge.event.level.SleepFinishedTimeEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class SleepFinishedTimeEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.server.level.ServerLevel level;
    private long newTime;

    public SleepFinishedTimeEvent(net.minecraft.server.level.ServerLevel level, long newTime) {
        this.level = level;
        this.newTime = newTime;
    }

    public net.minecraft.server.level.ServerLevel getLevel() { return level; }
    public long getNewTime() { return newTime; }
    public void setTimeAddition(long newTime) { this.newTime = newTime; }
}

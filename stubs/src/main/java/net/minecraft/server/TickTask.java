// Stand-in for Minecraft's net.minecraft.server.TickTask: only what this project calls.
package net.minecraft.server;

public class TickTask {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public void run() { runnable.run(); }
}

// Stand-in for Minecraft's net.minecraft.util.thread.ConsecutiveExecutor: only what this project calls.
package net.minecraft.util.thread;

public class ConsecutiveExecutor {
    /** Runs the task; the stand-in runs it at once on the caller's thread. */
    public void schedule(Runnable task) {
        task.run();
    }
}

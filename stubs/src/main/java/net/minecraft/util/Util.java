// Stand-in for Minecraft's net.minecraft.util.Util: only what this project calls.
package net.minecraft.util;

import java.util.concurrent.Executor;

/** Game-wide helpers: the background worker pool. */
public class Util {
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    private static final java.util.concurrent.ExecutorService IO_POOL = java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "IO-Worker"); t.setDaemon(true); return t; });
    public static java.util.concurrent.ExecutorService ioPool() { return IO_POOL; }
    /** Hands back the throwable (the game pauses a debugger here). */
    public static <T extends Throwable> T pauseInIde(T throwable) { return throwable; }
    /** Shuffles the list in place with {@code random}. */
    public static <T> void shuffle(java.util.List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            java.util.Collections.swap(list, i, random.nextInt(i + 1));
        }
    }
    /** The stand-in's background work runs at once on the caller's thread, so results are ready when asked for. */
    private static final Executor BACKGROUND = Runnable::run;

    public static Executor backgroundExecutor() {
        return BACKGROUND;
    }
}

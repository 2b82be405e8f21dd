package com.melnevex.tech.grid;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Assertions that code runs on the server thread.
 *
 * <h2>Debug-gated</h2>
 *
 * <p>Off by default; enabling {@code -ea} or passing {@code -Dhardhoof.debug.threads} turns
 * it on.
 */
public final class ServerThread {

    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    public static final boolean CHECKED = ServerThread.class.desiredAssertionStatus()
            || Boolean.getBoolean("melnevex.debug.threads");

    /**
     * Checks against the level's server; does nothing for a {@code null} level.
     */
    public static void check(@Nullable ServerLevel level, String what) {
        if (CHECKED && level != null) check(level.getServer(), what);
    }

    public static void check(@Nullable MinecraftServer server, String what) {
        // A null server, as in a manager built without a level, is never checked.
        if (CHECKED && server != null && !server.isSameThread()) {
            throw new IllegalStateException(what + " is server-thread only, but was called on "
                    + Thread.currentThread().getName());
        }
    }

    private ServerThread() {}
}

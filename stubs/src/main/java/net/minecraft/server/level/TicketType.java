// Stand-in for Minecraft's net.minecraft.server.level.TicketType: only what this project calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and what it does (flags). */
public class TicketType {
    public static final int FLAG_PERSIST = 1;

    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }

    public boolean hasTimeout() {
        return timeout != 0L;
    }

    public boolean persist() {
        return (flags & FLAG_PERSIST) != 0;
    }
}

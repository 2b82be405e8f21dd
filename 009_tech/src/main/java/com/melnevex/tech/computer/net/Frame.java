package com.melnevex.tech.computer.net;

/**
 * hops starts at 0 when a NIC sends and rises by one per exchange forward.
 */
public record Frame(String from, String fromHw, String to, int port, int fromPort, Object data, int hops) {
    public static final String BROADCAST = "*";
    public static final int MAX_PORT = 65535;

    /** Frames that have made this many hops are no longer forwarded. */
    public static final int MAX_HOPS = 16;

    /** A copy with the hop count raised by one. */
    public Frame hop() { return new Frame(from, fromHw, to, port, fromPort, data, hops + 1); }
}

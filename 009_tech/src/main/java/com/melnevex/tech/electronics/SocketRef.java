package com.melnevex.tech.electronics;

/**
 * One place a link can end on a board: a socket of a part. A board terminal (power, inputs,
 * ground, output) belongs to the part {@link #TERMINAL}; a component's pins are numbered, a
 * gate's sockets are named ("a", "b", "out"). Ordered by part then socket, so links sort stably.
 */
public record SocketRef(String partId, String socketId) implements Comparable<SocketRef> {

    /** The part id of the board's own terminals. */
    public static final String TERMINAL = "board";

    public SocketRef {
        // Null or empty names are refused, so every link end names both a part and a socket.
        if (partId == null || partId.isEmpty() || socketId == null || socketId.isEmpty())
            throw new IllegalArgumentException("A socket needs a part and a socket name");
    }

    /** One of the board's terminals, by name. */
    public static SocketRef terminal(String name) {
        return new SocketRef(TERMINAL, name);
    }

    /** The pin {@code index} of a component. */
    public static SocketRef indexed(String partId, int index) {
        return new SocketRef(partId, Integer.toString(index));
    }

    /** A named socket of a part (a gate's "a", "b" or "out"). */
    public static SocketRef named(String partId, String name) {
        return new SocketRef(partId, name);
    }

    @Override
    public int compareTo(SocketRef o) {
        // Plain string order: pin "10" sorts before pin "2", and "board" sorts among the other
        // part ids by name.
        int c = partId.compareTo(o.partId);
        return c != 0 ? c : socketId.compareTo(o.socketId);
    }
}

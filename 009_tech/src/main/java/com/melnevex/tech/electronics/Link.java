package com.melnevex.tech.electronics;

/**
 * A wire between two sockets. A link has no direction: its ends are kept in order, so the link
 * from a to b is the same link as the one from b to a.
 */
public record Link(SocketRef a, SocketRef b) implements Comparable<Link> {

    public Link {
        if (a == null || b == null) throw new IllegalArgumentException("A link needs two sockets");
        // No self-loops, so every link joins two different sockets.
        if (a.equals(b)) throw new IllegalArgumentException("A link cannot join a socket to itself");
        // Swapping into order makes the record's equals and hashCode treat a–b and b–a as one
        // link.
        if (a.compareTo(b) > 0) {
            SocketRef t = a;
            a = b;
            b = t;
        }
    }

    /** Whether either end is {@code socket}. */
    public boolean touches(SocketRef socket) {
        return a.equals(socket) || b.equals(socket);
    }

    @Override
    public int compareTo(Link o) {
        // Orders by first end, then second; both ends are already sorted by the constructor.
        int c = a.compareTo(o.a);
        return c != 0 ? c : b.compareTo(o.b);
    }
}

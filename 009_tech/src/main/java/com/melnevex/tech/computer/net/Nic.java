package com.melnevex.tech.computer.net;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

public final class Nic {

    /** Frames the controller will queue before it drops and counts. */
    public static final int INBOX = 64;
    /**
     * Longest address setAddress accepts, measured after trimming.
     */
    public static final int MAX_ADDRESS = 32;

    private final String hw;
    private final boolean promiscuous;
    private final Supplier<@Nullable ServerLevel> level;
    private final Supplier<List<Object>> segments;
    private final ArrayDeque<Frame> inbox = new ArrayDeque<>();

    private String address = "";
    private long sent, received, dropped;

    public Nic(String hw, boolean promiscuous,
               Supplier<@Nullable ServerLevel> level,
               Supplier<List<Object>> segments) {
        this.hw = hw;
        this.promiscuous = promiscuous;
        this.level = level;
        this.segments = segments;
    }

    public String hw() { return hw; }
    public boolean promiscuous() { return promiscuous; }
    public String address() { return address; }

    public long sent() { return sent; }
    public long received() { return received; }
    public long dropped() { return dropped; }

    @Nullable ServerLevel level() { return level.get(); }
    List<Object> segments() { return segments.get(); }

    /**
     * Assign an address by hand. Rejects addresses that are too long, contain spaces, are the
     * broadcast address or start with {@code hw:}.
     */
    public void setAddress(String address) {
        String a = address.trim();
        if (a.length() > MAX_ADDRESS || a.contains(" ") || a.equals(Frame.BROADCAST)
                || a.startsWith("hw:"))
            throw new IllegalArgumentException("not a usable address: " + address);
        // The trimmed address is stored, so surrounding spaces are stripped.
        this.address = a;
    }

    /** A promiscuous nic takes everything; others take broadcasts, their hardware address and their own address. */
    boolean accepts(Frame f) {
        if (promiscuous) return true;
        String to = f.to();
        return to.equals(Frame.BROADCAST)
                || to.equals("hw:" + hw)
                || !address.isEmpty() && to.equals(address);
    }

    void deliver(Frame f) {
        // A full inbox drops the new frame, not the oldest, and counts it in dropped.
        if (inbox.size() >= INBOX) {
            dropped++;
            return;
        }
        inbox.addLast(f);
        received++;
    }

    /** Oldest frame first; null when nothing has arrived. */
    public @Nullable Frame poll() { return inbox.pollFirst(); }

    /**
     * Send a frame on the segments this nic is plugged into. A promiscuous nic may present
     * another sender address; any other nic always sends as its own address.
     *
     * @param from the address to present, or null to present this nic's own
     * @return how many nics heard it
     */
    public int send(String to, int port, int fromPort, Object data, @Nullable String from) {
        // A non-promiscuous NIC's from argument is ignored; an empty from also falls back to the
        // own address.
        String sender = promiscuous && from != null && !from.isEmpty() ? from : address;
        sent++;
        return NetFabric.send(this, new Frame(sender, hw, to, port, fromPort, data, 0));
    }

    /**
     * Put an in-flight frame on this nic's segments unchanged, keeping its original sender.
     * Counted as one of this nic's transmissions.
     */
    int forward(Frame f) {
        sent++;
        return NetFabric.send(this, f);
    }

    public void reset() {
        address = "";
        // Counters are kept across a reset; only the address and queued frames are cleared.
        inbox.clear();
    }
}

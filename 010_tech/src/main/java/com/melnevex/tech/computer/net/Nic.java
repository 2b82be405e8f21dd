package com.melnevex.tech.computer.net;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One network interface: hardware id, address, inbox and counters. The level and segments come
 * from suppliers and the holder is reached through an {@link Owner}.
 */
public final class Nic {

    /**
     * Frames the inbox holds before further arrivals are dropped.
     */
    public static final int INBOX = 64;

    /**
     * Longest address {@link #setAddress} accepts.
     */
    public static final int MAX_ADDRESS = 32;

    /** Who holds the card. */
    public interface Owner {

        /** Whether the holder is attached (loaded). */
        boolean attached();

        /** Whether the card may accept frames right now. */
        boolean online();

        /** Called whenever a frame is delivered to {@code card}. */
        void arriving(Nic card);
    }

    /**
     * Owner of a card no host has claimed: always attached and online.
     */
    public static final Owner LOOSE = new Owner() {
        @Override
        public boolean attached() {
            return true;
        }

        @Override
        public boolean online() {
            return true;
        }

        @Override
        public void arriving(Nic card) {
        }
    };

    private final String hw;

    private final boolean promiscuous;
    private final Supplier<@Nullable ServerLevel> level;

    private final Supplier<List<Object>> segments;

    private final ArrayDeque<Frame> inbox = new ArrayDeque<>();

    private String address = "";
    private long sent;
    private long received;
    private long dropped; // frames refused by a full inbox
    private Owner owner = LOOSE; // LOOSE until a host claims it
    @Nullable
    private String id; // null until owned; a card without an id takes no links

    // Id and links are set after construction, by own()
    @Nullable
    private NetLinks links;

    public Nic(String hw, boolean promiscuous, Supplier<@Nullable ServerLevel> level, Supplier<List<Object>> segments) {
        this.hw = hw;
        this.promiscuous = promiscuous;
        this.level = level;
        this.segments = segments;
    }

    /**
     * Hands the card its id, owner and link table.
     */
    public Nic own(String id, Owner owner, @Nullable NetLinks links) {
        this.id = id;
        this.owner = owner;
        this.links = links;
        return this;
    }

    public String hw() {
        return hw;
    }

    /**
     * A promiscuous card accepts every frame and may send under any sender address.
     */
    public boolean promiscuous() {
        return promiscuous;
    }

    public String address() {
        return address;
    }

    public long sent() {
        return sent;
    }

    public long received() {
        return received;
    }

    public long dropped() {
        return dropped;
    }

    @Nullable
    public String id() {
        return id;
    }

    public Owner owner() {
        return owner;
    }

    @Nullable
    public NetLinks links() {
        return links;
    }

    public boolean online() {
        return owner.online();
    }

    @Nullable
    ServerLevel level() {
        return level.get();
    }

    List<Object> segments() {
        return segments.get();
    }

    public void setAddress(String address) {
        String a = address.trim();
        // "*" and the "hw:" prefix are reserved for broadcast and hardware addressing in accepts,
        // so a card may not take them as its own address.
        if (a.length() > MAX_ADDRESS || a.contains(" ") || a.equals("*") || a.startsWith("hw:")) {
            throw new IllegalArgumentException("not a usable address: " + address);
        }
        this.address = a;
    }

    /**
     * Whether a frame is for this card: broadcast "*", "hw:" plus the hardware id, or the set
     * address. Promiscuous cards take every frame.
     */
    boolean accepts(Frame f) {
        if (promiscuous) {
            return true;
        }
        String to = f.to();
        // An empty address never matches, so a card without an address gets only broadcast and
        // hardware-addressed frames.
        return to.equals("*") || to.equals("hw:" + hw) || (!address.isEmpty() && to.equals(address));
    }

    /**
     * Queues a frame, counting it as dropped when the inbox is full.
     */
    void deliver(Frame f) {
        // The owner is told about every arrival, including frames dropped because the inbox is
        // full.
        owner.arriving(this);
        if (inbox.size() >= INBOX) {
            dropped++;
            return;
        }
        inbox.addLast(f);
        received++;
    }

    /**
     * Takes the oldest waiting frame, or null when none waits.
     */
    @Nullable
    public Frame poll() {
        return inbox.pollFirst();
    }

    public int waiting() {
        return inbox.size();
    }

    /**
     * Sends a frame and returns how many cards took it. A promiscuous card sends as {@code from}
     * when given one.
     */
    public int send(String to, int port, int fromPort, Object data, @Nullable String from) {
        // A null or empty from falls back to the card's own address.
        String sender = promiscuous && from != null && !from.isEmpty() ? from : this.address;
        sent++;
        return NetFabric.send(this, new Frame(sender, hw, to, port, fromPort, data, 0));
    }

    /**
     * Sends an existing frame on unchanged.
     */
    int forward(Frame f) {
        sent++;
        return NetFabric.send(this, f);
    }

    public void reset() {
        this.address = "";
        // Counters and the hardware id survive a reset; only the address and the waiting frames
        // are cleared.
        this.inbox.clear();
    }

    public void save(ValueOutput out) {
        out.putString("Address", address);
        out.putLong("Sent", sent);
        out.putLong("Received", received);
        out.putLong("Dropped", dropped);
        if (!inbox.isEmpty()) out.putString("Inbox", FrameCodec.encode(new ArrayList<>(inbox)));
    }

    public void load(ValueInput in) {
        address = in.getStringOr("Address", "");
        sent = in.getLongOr("Sent", 0);
        received = in.getLongOr("Received", 0);
        dropped = in.getLongOr("Dropped", 0);
        inbox.clear();
        for (Frame f : FrameCodec.decode(in.getStringOr("Inbox", ""))) {
            // The cap is applied again on load, so a saved inbox can never grow it past INBOX.
            if (inbox.size() < INBOX) inbox.addLast(f);
        }
    }
}

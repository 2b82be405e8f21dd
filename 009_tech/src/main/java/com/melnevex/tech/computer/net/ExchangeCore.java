package com.melnevex.tech.computer.net;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class ExchangeCore {

    /** Stable exchange numbers, leases and the per-exchange lease counter. */
    public interface Book {
        int numberFor(String exchangeId);
        /** An existing lease if present; otherwise a fresh one. */
        String lease(int exchange, String hw);
    }

    /** In-memory {@link Book}; not persistent. */
    public static final class MemoryBook implements Book {
        private final Map<String, Integer> numbers = new LinkedHashMap<>();
        private final Map<String, String> leases = new HashMap<>();
        private final Map<Integer, Integer> next = new HashMap<>();
        @Override public int numberFor(String exchangeId) {
            // Numbers start at 1 and follow insertion order; the first id gets 1, the second 2.
            return numbers.computeIfAbsent(exchangeId, k -> numbers.size() + 1);
        }
        @Override public String lease(int exchange, String hw) {
            return leases.computeIfAbsent(exchange + "/" + hw,
                    k -> address(exchange, next.merge(exchange, 1, Integer::sum) + 1));
        }
    }

    /** The exchanges online on one server. */
    public static final class Backbone {
        private final java.util.Map<Integer, ExchangeCore> live = new java.util.HashMap<>();
        void join(ExchangeCore e) { live.put(e.number, e); }
        /**
         * Removes only if this core still holds the number, so a stale core leaving does not evict
         * a newer one with the same number.
         */
        void leave(ExchangeCore e) { live.remove(e.number, e); }
        @Nullable ExchangeCore get(int number) { return live.get(number); }
    }

    /** Port for lease requests, client to exchange. */
    public static final int LEASE_PORT = 67;
    public static final int LEASE_REPLY_PORT = 68;
    /** Echo service port. */
    public static final int PING_PORT = 7;

    /** Frames one exchange handles per tick. */
    public static final int FRAMES_PER_TICK = 256;

    private final Nic nic;
    private final Backbone backbone;
    private final Book book;
    private final int number;
    private long carried;

    public ExchangeCore(Nic nic, Backbone backbone, Book book, String exchangeId) {
        this.nic = nic;
        this.backbone = backbone;
        this.book = book;
        this.number = book.numberFor(exchangeId);
        nic.setAddress(address(number, 1));
    }

    /** &lt;100+number&gt;.0.&lt;k/256&gt;.&lt;k%256&gt; — one block per exchange. */
    public static String address(int number, int k) {
        // Example: exchange 3, k = 300 gives 103.0.1.44.
        return (100 + number) + ".0." + (k / 256) + "." + (k % 256);
    }

    /** The exchange an address's first octet names, or -1. */
    public static int exchangeOf(String address) {
        int dot = address.indexOf('.');
        if (dot <= 0) return -1;
        try {
            int first = Integer.parseInt(address.substring(0, dot));
            // Only first octets 101 to 255 name an exchange, so numbers above 155 cannot be
            // routed.
            return first > 100 && first < 256 ? first - 100 : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int number() { return number; }
    public String address() { return nic.address(); }
    public Nic nic() { return nic; }
    public long carried() { return carried; }

    public void online(boolean on) {
        if (on) backbone.join(this);
        else backbone.leave(this);
    }

    /** One tick: leases, the echo service, and forwarding. */
    public void tick() {
        // At most FRAMES_PER_TICK frames are handled; the rest stay queued for the next tick.
        for (int i = 0; i < FRAMES_PER_TICK; i++) {
            Frame f = nic.poll();
            if (f == null) return;
            handle(f);
        }
    }

    private void handle(Frame f) {
        // A lease request addressed to the exchange is answered from the book.
        if (f.port() == LEASE_PORT
                && (f.to().equals(Frame.BROADCAST) || f.to().equals(address()))
                && f.data() instanceof Map<?, ?> m && "lease".equals(m.get("op"))) {
            String leased = book.lease(number, f.fromHw());
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("op", "lease");
            reply.put("address", leased);
            reply.put("exchange", address());
            // The reply goes to the requester's hardware address because it has no address yet.
            nic.send("hw:" + f.fromHw(), LEASE_REPLY_PORT, LEASE_PORT, reply, address());
            return;
        }
        // Frames for the exchange itself: only echo requests are answered.
        if (f.to().equals(address())) {
            // Echoes go back to the sender's port; a sender with an empty address gets no reply.
            if (f.port() == PING_PORT && !f.from().isEmpty())
                nic.send(f.from(), f.fromPort(), PING_PORT, f.data(), address());
            return;
        }
        int target = exchangeOf(f.to());
        // Frames for this exchange's own block that are not addressed to the exchange itself are
        // not forwarded.
        if (target < 0 || target == number) return;
        // The hop limit stops frames looping between exchanges.
        if (f.hops() >= Frame.MAX_HOPS) return;
        ExchangeCore other = backbone.get(target);
        if (other == null) return;          // the destination exchange is offline
        carried++;
        // The forwarded frame keeps its sender but counts one more hop.
        other.nic.forward(f.hop());
    }
}

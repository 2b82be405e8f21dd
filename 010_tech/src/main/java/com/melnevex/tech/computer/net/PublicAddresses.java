/*
 * Keeps the public network's persistent numbering. Each exchange id gets a small integer on first
 * request. Each hardware id on an exchange gets a leased address, and the same pair always gets
 * the same address back. The three maps round-trip through a codec in the overworld's saved data.
 * A separate, unsaved per-server Backbone map lives beside them.
 */
package com.melnevex.tech.computer.net;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved allocations of the public network, kept in the overworld's data storage: the number of
 * each exchange and the addresses leased to its hosts.
 *
 * <p>Also holds one {@link ExchangeCore.Backbone} per server.
 */
public final class PublicAddresses extends SavedData implements ExchangeCore.Book {



    /**
     * Serialised form.
     */
    private record Saved(Map<String, Integer> numbers, Map<String, String> leases, Map<String, Integer> next) { }

    /**
     * The codec goes through the Saved record. Encoding hands it the live maps, and decoding
     * copies them into a new instance.
     */
    private static final Codec<PublicAddresses> CODEC = RecordCodecBuilder
            .<Saved>create(i -> i.group(
                            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("exchanges").forGetter(Saved::numbers),
                            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("leases").forGetter(Saved::leases),
                            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("next").forGetter(Saved::next))
                    .apply(i, Saved::new))
            .xmap(PublicAddresses::new, p -> new Saved(p.numbers, p.leases, p.next));

    public static final SavedDataType<PublicAddresses> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "public_addresses"),
            PublicAddresses::new,
            CODEC);


    /**
     * Weak keys let an entry go once its server is unreachable. Access is synchronized because
     * WeakHashMap is not thread-safe.
     */
    private static final Map<MinecraftServer, ExchangeCore.Backbone> BACKBONES = new WeakHashMap<>();

    private final Map<String, Integer> numbers = new HashMap<>();

    private final Map<String, String> leases = new HashMap<>();
    private final Map<String, Integer> next = new HashMap<>(); // exchange number -> hosts leased so far


    public PublicAddresses() {
    }


    private PublicAddresses(Saved s) {
        numbers.putAll(s.numbers());
        leases.putAll(s.leases());
        next.putAll(s.next());
    }


    public static PublicAddresses of(MinecraftServer server) {
        // computeIfAbsent returns an empty instance when no saved file exists yet.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }


    public static ExchangeCore.Backbone backbone(MinecraftServer server) {
        synchronized (BACKBONES) {
            return BACKBONES.computeIfAbsent(server, s -> new ExchangeCore.Backbone());
        }
    }


    @Override
    public int numberFor(String exchangeId) {
        Integer n = numbers.get(exchangeId);
        if (n != null) return n;
        // Entries are only ever added, so size+1 gives distinct numbers: the first exchange gets
        // 1, the second 2.
        int fresh = numbers.size() + 1; // number 0 is never handed out
        numbers.put(exchangeId, fresh);
        setDirty();
        return fresh;
    }


    @Override
    public String lease(int number, String hw) {
        // The key joins the number and hardware id, for example "3/abc".
        String key = number + "/" + hw;
        String have = leases.get(key);
        if (have != null) return have;
        // On exchange 3, the first new hardware id raises the count to 1 and gets host 2; the next
        // gets host 3. The count is keyed by a string because the codec saves string keys.
        int k = next.merge(Integer.toString(number), 1, Integer::sum) + 1; // leased hosts count up from 2
        String address = ExchangeCore.address(number, k);
        leases.put(key, address);
        setDirty();
        return address;
    }
}

/*
 * Persistent exchange Book kept as SavedData, plus an in-memory registry of one backbone per
 * server. It uses three maps: exchange id to exchange number, "number/hw" to leased address, and
 * exchange number as a string to the lease counter. numberFor and lease call setDirty only when
 * they add an entry, so the next world save writes the maps through CODEC.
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

public final class PublicAddresses extends SavedData implements ExchangeCore.Book {

    // Serialised form of the three maps.
    private record Saved(Map<String, Integer> numbers, Map<String, String> leases,
                         Map<String, Integer> next) {}

    /**
     * The maps are encoded as fields "exchanges", "leases" and "next"; xmap converts between the
     * Saved record and this class.
     */
    private static final Codec<PublicAddresses> CODEC = RecordCodecBuilder.<Saved>create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("exchanges").forGetter(Saved::numbers),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("leases").forGetter(Saved::leases),
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("next").forGetter(Saved::next)
    ).apply(i, Saved::new)).xmap(
            PublicAddresses::new,
            p -> new Saved(p.numbers, p.leases, p.next));

    public static final SavedDataType<PublicAddresses> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "public_addresses"),
            PublicAddresses::new,
            CODEC);

    /**
     * Keyed weakly by server and never saved, so backbones last only for the running server; every
     * access is synchronized.
     */
    private static final Map<MinecraftServer, ExchangeCore.Backbone> BACKBONES =
            new WeakHashMap<>();

    private final Map<String, Integer> numbers = new HashMap<>();
    private final Map<String, String> leases = new HashMap<>();
    private final Map<String, Integer> next = new HashMap<>();

    public PublicAddresses() {}

    private PublicAddresses(Saved s) {
        numbers.putAll(s.numbers);
        leases.putAll(s.leases);
        next.putAll(s.next);
    }

    /** Persisted in the overworld's data store. */
    public static PublicAddresses of(MinecraftServer server) {
        // Stored in the overworld's data store, so every dimension shares one numbering and lease
        // table.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The server's backbone: one per server, shared by every exchange on it. */
    public static ExchangeCore.Backbone backbone(MinecraftServer server) {
        synchronized (BACKBONES) {
            return BACKBONES.computeIfAbsent(server, s -> new ExchangeCore.Backbone());
        }
    }

    @Override
    public int numberFor(String exchangeId) {
        Integer n = numbers.get(exchangeId);
        if (n != null) return n;
        // Numbers start at 1 and follow insertion count, e.g. the third new id gets 3, whose
        // addresses start "103.".
        int fresh = numbers.size() + 1;
        numbers.put(exchangeId, fresh);
        setDirty();
        return fresh;
    }

    @Override
    public String lease(int number, String hw) {
        String key = number + "/" + hw;
        String have = leases.get(key);
        if (have != null) return have;
        int k = next.merge(Integer.toString(number), 1, Integer::sum) + 1;
        String address = ExchangeCore.address(number, k);
        leases.put(key, address);
        setDirty();
        return address;
    }
}

package com.melnevex.tech.computer.bus;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Player-assigned names for the blocks on a network, stored per level and
 * keyed by block position.
 */
public final class NetworkNames extends SavedData {

    public static final int MAX_LENGTH = 32;

    private static final Codec<NetworkNames> CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .xmap(NetworkNames::fromStrings, NetworkNames::toStrings);

    public static final SavedDataType<NetworkNames> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "network_names"),
            NetworkNames::new,
            CODEC);

    private final Map<Long, String> names = new HashMap<>();

    /**
     * Positions are saved as decimal strings of BlockPos.asLong because the map codec uses string
     * keys.
     */
    private static NetworkNames fromStrings(Map<String, String> saved) {
        NetworkNames n = new NetworkNames();
        saved.forEach((k, v) -> {
            try { n.names.put(Long.parseLong(k), v); }
            catch (NumberFormatException ignored) { /* a corrupt key drops one name, not the file */ }
        });
        return n;
    }

    private Map<String, String> toStrings() {
        Map<String, String> out = new HashMap<>();
        names.forEach((k, v) -> out.put(Long.toString(k), v));
        return out;
    }

    public static NetworkNames of(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** A block's assigned name, else its block entity's custom name. */
    public static @Nullable String get(ServerLevel level, BlockPos pos) {
        // An assigned name takes precedence over the block entity's custom name.
        String given = of(level).names.get(pos.asLong());
        if (given != null) return given;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof Nameable nameable && nameable.hasCustomName() && nameable.getCustomName() != null) {
            return nameable.getCustomName().getString();
        }
        return null;
    }

    public static String getOr(ServerLevel level, BlockPos pos, String fallback) {
        String name = get(level, pos);
        return name == null ? fallback : name;
    }

    /** Returns the name as applied (trimmed, clamped), or null when it cleared the name. */
    public static @Nullable String set(ServerLevel level, BlockPos pos, @Nullable String name) {
        NetworkNames all = of(level);
        String clean = clean(name);
        // A blank or null name removes the entry; setDirty runs either way, so saving happens even
        // when nothing was stored.
        if (clean == null) all.names.remove(pos.asLong());
        else all.names.put(pos.asLong(), clean);
        all.setDirty();
        return clean;
    }

    public static void forget(ServerLevel level, BlockPos pos) {
        NetworkNames all = of(level);
        // Marked dirty only when a name was actually removed, so breaking unnamed blocks causes no
        // save.
        if (all.names.remove(pos.asLong()) != null) all.setDirty();
    }

    /** Strips a name and clamps it to {@link #MAX_LENGTH}; a blank name means none. */
    static @Nullable String clean(@Nullable String name) {
        if (name == null) return null;
        String s = name.strip();
        if (s.isEmpty()) return null;
        // Clamping comes after stripping: a 40-char name with 2 spaces on each side keeps its
        // first 32 chars.
        return s.length() > MAX_LENGTH ? s.substring(0, MAX_LENGTH) : s;
    }

    /** Case-insensitive match against {@code ref}, ignoring whitespace around {@code ref}. */
    public static boolean matches(@Nullable String name, String ref) {
        // Only ref is stripped; a stored name is already stripped by clean, though a block entity
        // custom name may not be.
        return name != null && name.toLowerCase(Locale.ROOT)
                .equals(ref.strip().toLowerCase(Locale.ROOT));
    }
}

package com.melnevex.tech.computer.parts;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Company names chosen by players, keyed by UUID and stored with the world.
 * Without a chosen company, a player's own name is used.
 */
public final class Companies extends SavedData {
    private static final Codec<Companies> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.STRING)
            .xmap(Companies::new, c -> c.names);

    public static final SavedDataType<Companies> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "companies"), Companies::new, CODEC);

    private final Map<UUID, String> names = new HashMap<>();

    public Companies() {
    }

    private Companies(Map<UUID, String> saved) {
        names.putAll(saved);
    }

    public static Companies of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The assembler's name: chosen company, else their own. */
    public static String nameOf(ServerPlayer player) {
        // Reads the map directly rather than through get(), to fall back to the profile name.
        String set = of(player.level().getServer()).names.get(player.getUUID());
        return set != null ? set : player.getGameProfile().name();
    }

    /** Chosen company only, null if none. */
    public static @Nullable String get(MinecraftServer server, UUID player) {
        return of(server).names.get(player);
    }

    /** Sets the chosen company; null on a client level. */
    public static @Nullable String setFrom(@Nullable Level level, UUID player, String name) {
        return level instanceof ServerLevel s ? set(s.getServer(), player, name) : null;
    }

    /** Chosen company only; null on a client level. */
    public static @Nullable String getFrom(@Nullable Level level, UUID player) {
        return level instanceof ServerLevel s ? get(s.getServer(), player) : null;
    }

    public static String set(MinecraftServer server, UUID player, String name) {
        Companies c = of(server);
        String clean = clean(name);
        // A name that is empty after cleaning clears the company, so nameOf falls back to the
        // player's own name.
        if (clean.isEmpty()) {
            c.names.remove(player);
        } else {
            c.names.put(player, clean);
        }
        // Marked dirty even when nothing changed; returns the cleaned name that was actually
        // stored.
        c.setDirty();
        return clean;
    }

    /** Printable only: no formatting codes, no control chars, 32 max, trimmed. */
    public static String clean(String name) {
        StringBuilder out = new StringBuilder();
        // The 32-character cap applies before trimming, so the result can be shorter than 32 even
        // when the input was longer.
        for (int i = 0; i < name.length() && out.length() < 32; i++) {
            char ch = name.charAt(i);
            // '§' starts a formatting code. It is dropped together with the character after it, so
            // "§ax" becomes "x".
            if (ch == '§') {
                i++;
            } else if (ch >= ' ' && ch != 127) {
                out.append(ch);
            }
        }
        return out.toString().trim();
    }
}

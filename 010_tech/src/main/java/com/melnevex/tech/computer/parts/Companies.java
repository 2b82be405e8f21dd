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
 * Server-wide company names: one alias per player, kept in the overworld's
 * saved data. Aliases pass through {@link #clean}: no section-sign formatting
 * codes, no control characters, at most 32 characters.
 */
public final class Companies extends SavedData {

    /**
     * Saved as a string-keyed map from UUID to alias, and rebuilt through the private map
     * constructor.
     */
    private static final Codec<Companies> CODEC =
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.STRING).xmap(Companies::new, c -> c.names);
    public static final SavedDataType<Companies> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("melnevex_tech", "companies"), Companies::new, CODEC);

    private final Map<UUID, String> names = new HashMap<>();

    public Companies() {}
    private Companies(Map<UUID, String> saved) { names.putAll(saved); }

    public static Companies of(MinecraftServer server) {
        // Every call resolves to the overworld's storage, so all dimensions share one alias table.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** A player's company name, or the player's in-game name when no alias is set. */
    public static String nameOf(ServerPlayer player) {
        String set = of(player.level().getServer()).names.get(player.getUUID());
        // A lookup result is never blank, because set() removes the entry rather than storing an
        // empty alias.
        return set != null ? set : player.getGameProfile().name();
    }

    /** The raw alias, or null when none is set; the in-game name is not used here. */
    public static @Nullable String get(MinecraftServer server, UUID player) {
        return of(server).names.get(player);
    }

    /**
     * Sets the alias through a level; returns the applied alias, or null when the
     * level is not a server level.
     */
    public static @Nullable String setFrom(@Nullable Level level, UUID player, String name) {
        return level instanceof ServerLevel s ? set(s.getServer(), player, name) : null;
    }

    /** The alias looked up through a level; null when none is set or the level is not a server level. */
    public static @Nullable String getFrom(@Nullable Level level, UUID player) {
        return level instanceof ServerLevel s ? get(s.getServer(), player) : null;
    }

    /**
     * Sets a company name. Cleans it and returns the applied name; a blank result removes the alias.
     */
    public static String set(MinecraftServer server, UUID player, String name) {
        Companies c = of(server);
        String clean = clean(name);
        // An input that cleans to nothing, e.g. "§a  ", clears the alias instead of storing an
        // empty name.
        if (clean.isEmpty()) c.names.remove(player);
        else c.names.put(player, clean);
        // Marked dirty even when nothing changed; that is harmless, and the entry is simply
        // rewritten.
        c.setDirty();
        return clean;
    }

    /** Strips formatting codes and control characters, caps the length at 32 and trims. */
    public static String clean(String name) {
        StringBuilder out = new StringBuilder();
        // The cap counts kept characters before trim, so the result can be shorter than 32 but
        // never longer.
        for (int i = 0; i < name.length() && out.length() < 32; i++) {
            char ch = name.charAt(i);
            // A trailing '§' just ends the loop, since the skip moves i past the end.
            if (ch == '§') i++;                       // drop the section sign and the code character after it
            else if (ch >= ' ' && ch != 127) out.append(ch);
        }
        // Trim runs after the cap, so leading spaces count towards the 32 and can shorten the
        // visible name.
        return out.toString().trim();
    }
}

package com.melnevex.tech.computer.bus;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Device ids: short hex tokens, saved on the block under {@link #KEY}.
 */
public final class DeviceIds {

    public static final String KEY = "device_id";

    /** A fresh id of eight hex digits. */
    public static String fresh() {
        // Eight chars from a random UUID string are all hex digits, since the first dash comes
        // after eight chars.
        return UUID.randomUUID().toString().substring(0, 8).toLowerCase(Locale.ROOT);
    }

    /** The stored id if present and well-formed, else {@code fallback}. */
    public static String load(ValueInput input, String fallback) {
        String id = input.getStringOr(KEY, "");
        // An absent, empty or malformed id falls back to the default instead of being kept.
        return id.matches("[0-9a-f]{8}") ? id : fallback;
    }

    public static void save(ValueOutput output, String id) {
        output.putString(KEY, id);
    }

    private DeviceIds() {}
}

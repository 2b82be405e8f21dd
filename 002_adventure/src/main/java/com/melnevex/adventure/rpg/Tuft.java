package com.melnevex.adventure.rpg;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * "Tuft" — the arcane focus pool for spells, tracked on the player (fractional) as a player data
 * attachment.
 *
 * The pool's MAX is the player's max-tuft attribute ({@link AdventureAttributes#MAX_TUFT}); regen
 * per second comes from {@link AdventureAttributes#TUFT_REGEN}.
 */
public final class Tuft {
    public static float max(Player player) {
        return (float) player.getAttributeValue(AdventureAttributes.MAX_TUFT);
    }

    /** Current pool via the player-data attachment (fractional), bounded to current max. */
    public static float get(Player player) {
        // A negative value marks a pool that was never stored, so it reads as full.
        float t = player.getExistingData(RpgData.TUFT).orElse(-1f);
        // The stored value is capped at the current max, so a lowered max-tuft attribute takes
        // effect at once.
        return t < 0f ? max(player) : Math.min(t, max(player));
    }

    public static void fill(ServerPlayer player) {
        player.setData(RpgData.TUFT, max(player));
    }

    /** Passive regen over {@code seconds}; clamps at max and stores the max when already full. */
    public static void regenerate(ServerPlayer player, float seconds) {
        float now = get(player);
        float max = max(player);
        if (now >= max) {
            // This writes the max back so a stored value above a shrunken max, or a missing one,
            // is replaced.
            if (player.getData(RpgData.TUFT) != max) player.setData(RpgData.TUFT, max);
            return;
        }
        float next = Math.min(max, now + (float) player.getAttributeValue(AdventureAttributes.TUFT_REGEN) * seconds);
        // Every gain is stored, so small steps add up across calls, since the next call starts
        // again from the stored value.
        if (next != now) { // only store when the value changes
            player.setData(RpgData.TUFT, next);
        }
    }

    /** Try to spend {@code amount}; returns success. */
    public static boolean spend(ServerPlayer player, float amount) {
        float now = get(player);
        // A tolerance of 0.001 lets float rounding error through, and Math.max below keeps the
        // pool from going negative.
        if (now + 0.001f < amount) return false;
        player.setData(RpgData.TUFT, Math.max(0f, now - amount));
        return true;
    }

    private Tuft() {
    }
}

package com.melnevex.environment;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Computes a player's reading on the server and stores it on the player as an attachment.
 * Done every {@link #PERIOD} ticks rather than every tick.
 */
public final class PlayerReadings {

    /** Server ticks between reads. */
    public static final int PERIOD = 10;

    private PlayerReadings() {}

    static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isRemoved()) {
            return;
        }
        // Stagger across players so they do not all read on one tick.
        if ((player.tickCount + player.getId()) % PERIOD != 0) {
            return;
        }
        update(player);
    }

    /** Reads now and stores the result, returning it. */
    public static Reading update(ServerPlayer player) {
        // Reads at the eye block, the same as using an instrument, so the stored reading matches
        // what an instrument would show.
        Reading now = Environment.read(player.level(), BlockPos.containing(player.getEyePosition()));
        // Compare rounded values so tiny changes do not rewrite the attachment on every read.
        Reading before = player.getExistingData(EnvironmentContent.READING).orElse(null);
        // Data is written only the first time or when the rounded values differ; the fresh reading
        // is returned either way.
        if (before == null || !before.rounded().equals(now.rounded())) {
            player.setData(EnvironmentContent.READING, now);
        }
        return now;
    }
}

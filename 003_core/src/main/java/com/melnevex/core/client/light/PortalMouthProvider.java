package com.melnevex.core.client.light;

import java.util.function.LongConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.jspecify.annotations.Nullable;

/**
 * A registered seam through which dynamic light can cross a portal mouth into another place.
 */
public interface PortalMouthProvider {
    /**
     * Reports the provider's openings inside the section {@code (ox, oy, oz)}, each as {@code BlockPos.asLong} of one
     * of the mouth's blocks.
     */
    void openings(ClientLevel level, int ox, int oy, int oz, LongConsumer accept);

    /** The other side of {@code opening}, or {@code null} if the provider no longer recognizes it. */
    @Nullable Mouth destination(ClientLevel level, long opening);

    /** The client level drawn by {@code renderer}, or {@code null} if this provider does not know it. */
    default @Nullable ClientLevel levelFor(LevelRenderer renderer) {
        // Providers that cannot map a renderer to a level keep this default.
        return null;
    }

    /** One side of a mouth: its level and its packed block cell. */
    record Mouth(ClientLevel level, long cell) {}
}
